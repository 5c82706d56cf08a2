package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps the DatastoreSchemaModel of each DatastoreInfo instance, so that the objects, schema
 * editors and sessions of a datastore share one model.
 */
public final class SchemaRepository {

    private static final Map MODELS = new IdentityHashMap();

    /**
     * The model of the datastore, made on the first call.
     */
    public DatastoreSchemaModel allocateModel(DatastoreInfo info) {
        return getModel(info);
    }

    static synchronized DatastoreSchemaModel getModel(DatastoreInfo info) {
        DatastoreSchemaModel model = (DatastoreSchemaModel) MODELS.get(info);
        if (model == null) {
            model = new DatastoreSchemaModel(info);
            MODELS.put(info, model);
        }
        return model;
    }
}
