package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The schema of a datastore, as far as it has been read or defined: its classes by LOID. The
 * model of a DatastoreInfo is kept by the SchemaRepository.
 */
public final class DatastoreSchemaModel {

    private final DatastoreInfo _info;

    /** The classes by LOID, as Long. */
    private final Map _classes = new HashMap();

    public DatastoreSchemaModel(DatastoreInfo info) {
        _info = info;
    }

    public DatastoreInfo getDatastoreInfo() {
        return _info;
    }

    /**
     * The class of the LOID, or null if it is not in the model.
     */
    synchronized DatastoreSchemaClassImpl findClass(long loid) {
        return (DatastoreSchemaClassImpl) _classes.get(new Long(loid));
    }

    synchronized void addClass(DatastoreSchemaClassImpl cls) {
        _classes.put(new Long(cls.getLOID()), cls);
    }

    synchronized Collection getClasses() {
        return new ArrayList(_classes.values());
    }
}
