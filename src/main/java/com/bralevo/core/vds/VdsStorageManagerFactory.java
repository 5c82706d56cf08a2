package com.bralevo.core.vds;

import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.storagemanager.StorageManagerFactory;

/**
 * The storage manager factory of the Vds store: the model's metadata and the connections to the
 * database.
 */
public class VdsStorageManagerFactory implements StorageManagerFactory {

    private final ModelMetaData modelMetaData;
    private final VdsConnectionPool pool;

    public VdsStorageManagerFactory(ModelMetaData modelMetaData, VdsConnectionPool pool) {
        this.modelMetaData = modelMetaData;
        this.pool = pool;
    }

    public ModelMetaData getModelMetaData() {
        return modelMetaData;
    }

    public VdsConnectionPool getPool() {
        return pool;
    }

    public StorageManagerFactory getInnerStorageManagerFactory() {
        return this;
    }
}
