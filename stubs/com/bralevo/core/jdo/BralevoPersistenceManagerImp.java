/*
 * Stand-in for the persistence manager of the JDO runtime, behind the PMProxy handed to users. An
 * object made persistent gets a new LOID from the DatastoreManager of the session; the manager
 * keeps each object with its state and finds it again by its LOID.
 */
package com.bralevo.core.jdo;

import com.bralevo.core.common.OID;
import com.bralevo.core.storagemanager.StorageManager;
import com.bralevo.core.vds.VdsStorageManager;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.spi.PersistenceCapable;

public class BralevoPersistenceManagerImp {

    private final DatastoreManager dm;
    private final VdsStorageManager storageManager = new VdsStorageManager();
    private final Map states = new IdentityHashMap();
    private final Map objects = new HashMap();

    public BralevoPersistenceManagerImp(DatastoreManager dm) {
        this.dm = dm;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    /**
     * The state of pc, or null when pc is not persistent here.
     */
    public PCStateMan getInternalSM(PersistenceCapable pc) {
        return (PCStateMan) states.get(pc);
    }

    public OID getInternalOID(PersistenceCapable pc) {
        PCStateMan sm = getInternalSM(pc);
        return sm == null ? null : sm.oid;
    }

    void makePersistent(PersistenceCapable pc) {
        if (states.containsKey(pc)) return;
        PCStateMan sm = new PCStateMan(dm.getNewLoid(null));
        states.put(pc, sm);
        objects.put(sm.oid.pk, pc);
    }

    /**
     * @throws JDOObjectNotFoundException if no object here has the LOID of oid
     */
    Object getObjectById(OID oid) {
        Object pc = objects.get(oid.getLongPrimaryKey());
        if (pc == null) throw new JDOObjectNotFoundException("No object " + DatastoreLoid.asString(oid.getLongPrimaryKey()));
        return pc;
    }
}
