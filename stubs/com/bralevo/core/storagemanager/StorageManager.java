/*
 * Stand-in for the storage manager interface of the JDO runtime, through which a persistence
 * manager reaches its datastore.
 */
package com.bralevo.core.storagemanager;

public interface StorageManager {

    /**
     * The innermost storage manager, under any that wrap it.
     */
    StorageManager getInnerStorageManager();
}
