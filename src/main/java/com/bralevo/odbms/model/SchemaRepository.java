package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema models of the datastores of a DatastoreManagerFactory.
 */
public final class SchemaRepository {

    private final List _datastores = new ArrayList();

    /**
     * Registers a datastore opened by the factory.
     */
    public void allocateModel(DatastoreInfo info) {
        _datastores.add(info);
    }
}
