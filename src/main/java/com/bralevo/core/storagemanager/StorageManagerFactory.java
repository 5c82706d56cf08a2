package com.bralevo.core.storagemanager;

/**
 * A factory of storage managers, which may wrap another.
 */
public interface StorageManagerFactory {

    /**
     * The innermost factory, this one if it wraps none.
     */
    StorageManagerFactory getInnerStorageManagerFactory();
}
