/*
 * Static helpers map persistent objects to numeric LOIDs, to their string forms and to OIDs, and
 * look objects up again from those values. Every lookup goes through a VdsUntypedOID built from
 * the long value, and the string forms are converted by DatastoreLoid. Some helpers cast the
 * manager to BralevoPersistenceManager or to PMProxy, so they only work with those
 * implementations.
 */
package com.bralevo.core.vds;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.common.OID;
import com.bralevo.core.jdo.LockMode;
import com.bralevo.core.jdo.PCStateMan;
import com.bralevo.core.jdo.PMProxy;
import com.bralevo.core.jdo.BralevoOid;
import com.bralevo.core.jdo.BralevoPersistenceManager;
import com.bralevo.core.jdo.BralevoPersistenceManagerImp;
import com.bralevo.odbms.DatastoreLoid;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

public class VdsUtils {

    /**
     * A zero result means the manager returned no object id for pc. Otherwise the result is the
     * id's pk field.
     */
    public static long getLOID(Object pc, PersistenceManager pm) {
        BralevoPersistenceManager vpm = (BralevoPersistenceManager) pm;
        BralevoOid vId = (BralevoOid) vpm.getObjectId(pc);
        if (vId == null) return 0;
        return vId.pk;
    }

    public static Object getObjectByLOID(long loid, boolean validate, PersistenceManager pm) {
        return pm.getObjectById(new VdsUntypedOID(loid), validate);
    }

    /**
     * Because getLOID returns 0 for an object without an id, such an object yields null here
     * rather than a string.
     */
    public static String getLOIDAsString(Object pc, PersistenceManager pm) {
        long loid = getLOID(pc, pm);
        return (loid == 0) ? null : DatastoreLoid.asString(loid);
    }

    public static Object getObjectByLOIDString(String loid, boolean validate, PersistenceManager pm) {
        long value;
        // If DatastoreLoid rejects the string with an IllegalArgumentException, the error is
        // rethrown as an invalid-operation exception that keeps the same message.
        try {
            value = DatastoreLoid.asValue(loid);
        } catch (IllegalArgumentException ie) {
            throw BindingSupportImpl.getInstance().invalidOperation(ie.getMessage()).Throw();
        }
        return getObjectByLOID(value, validate, pm);
    }

    /**
     * The LOID comes from the first DatastoreObject that the storage manager would lock for this
     * object's state manager under an intention-write lock. The manager must be a PMProxy whose
     * inner storage manager is a VdsStorageManager.
     */
    public static long getLOIDOfPCClass(Object obj, PersistenceManager pm) {
        PMProxy vp = (PMProxy) pm;
        BralevoPersistenceManagerImp vpm = vp.getRealPM();
        VdsStorageManager vsm = (VdsStorageManager) vpm.getStorageManager().getInnerStorageManager();
        PCStateMan sm = vpm.getInternalSM((PersistenceCapable) obj);
        return vsm.getDSOsToLock(new PCStateMan[]{sm}, LockMode.INTENTION_WRITE_LOCK)[0].getLOID();
    }

    public static Object getOID(Object obj, PersistenceManager pm) {
        PMProxy vp = (PMProxy) pm;
        BralevoPersistenceManagerImp vpm = vp.getRealPM();
        OID oid = null;
        // A null object gives null, but only after pm has been cast to PMProxy.
        if (obj == null) return null;
        if (obj instanceof PersistenceCapable) {
            oid = vpm.getInternalOID((PersistenceCapable) obj);
        } else if (obj instanceof String) {
            // A string is parsed as a LOID without the exception wrapping used in
            // getObjectByLOIDString.
            oid = new VdsUntypedOID(DatastoreLoid.asValue((String) obj));
        } else if (obj instanceof OID) {
            oid = (OID) obj;
        } else {
            // Any type other than PersistenceCapable, String or OID is rejected.
            throw BindingSupportImpl.getInstance().illegalArgument("invalid argument").Throw();
        }
        return oid;
    }

}
