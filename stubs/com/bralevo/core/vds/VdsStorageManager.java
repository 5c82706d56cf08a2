/*
 * Stand-in for the storage manager of the JDO runtime on a Bralevo datastore.
 */
package com.bralevo.core.vds;

import com.bralevo.core.jdo.LockMode;
import com.bralevo.core.jdo.PCStateMan;
import com.bralevo.core.storagemanager.StorageManager;
import com.bralevo.odbms.model.DatastoreObject;

public class VdsStorageManager implements StorageManager {

    public StorageManager getInnerStorageManager() {
        return this;
    }

    /**
     * The datastore objects of the states, in their order, to be locked in the mode.
     */
    public DatastoreObject[] getDSOsToLock(PCStateMan[] states, LockMode mode) {
        DatastoreObject[] dsos = new DatastoreObject[states.length];
        for (int i = 0; i < states.length; i++) {
            dsos[i] = states[i].dso;
        }
        return dsos;
    }
}
