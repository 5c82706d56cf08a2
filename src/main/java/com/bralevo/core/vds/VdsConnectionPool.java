package com.bralevo.core.vds;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;

/**
 * The connections of a VdsStorageManagerFactory to its database.
 */
public class VdsConnectionPool {

    private final DatastoreManagerFactory factory;

    public VdsConnectionPool(DatastoreManagerFactory factory) {
        this.factory = factory;
    }

    /**
     * A session on the primary datastore; close gives its connections back.
     */
    public DatastoreManager getConnection() {
        return factory.getDatastoreManager();
    }
}
