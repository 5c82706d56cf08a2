/*
 * Checks that VdsUtils maps persistent objects to LOIDs, LOID strings and OIDs and back, through a
 * PersistenceManager wrapped in PMProxy over a database from StandIn.newDatabase(). Before each
 * test, a and b are made persistent in a fresh database. Items never passed to makePersistent are
 * the transient case: they give a LOID of 0 and a null string.
 */
package com.bralevo.core.vds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.bralevo.core.common.OID;
import com.bralevo.core.jdo.BralevoPersistenceManagerImp;
import com.bralevo.core.jdo.PMProxy;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.StandIn;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;
import org.junit.Before;
import org.junit.Test;

/**
 * LOIDs of persistent objects through VdsUtils, on the JDO runtime stand-in over a session of the
 * database server stand-in.
 */
public class VdsUtilsTest {

    PersistenceManager pm;
    /**
     * JUnit 4 creates a new test instance for each test method, so every test persists fresh
     * Items.
     */
    Item a = new Item();
    Item b = new Item();

    @Before
    public void makePersistent() throws Exception {
        pm = new PMProxy(new BralevoPersistenceManagerImp(StandIn.newDatabase()));
        // Both objects must be persistent before any test asks for their LOIDs; the tests need
        // them to get distinct, non-zero ones.
        pm.makePersistent(a);
        pm.makePersistent(b);
    }

    @Test
    public void loids() {
        long loid = VdsUtils.getLOID(a, pm);
        // 0 is what getLOID returns for an object without a LOID, as the new Item further down
        // shows.
        assertNotEquals(0, loid);
        assertNotEquals(loid, VdsUtils.getLOID(b, pm));
        // The string form must be exactly DatastoreLoid.asString of the long LOID.
        assertEquals(DatastoreLoid.asString(loid), VdsUtils.getLOIDAsString(a, pm));
        assertEquals(0, VdsUtils.getLOID(new Item(), pm));
        assertNull(VdsUtils.getLOIDAsString(new Item(), pm));
    }

    @Test
    public void objectsByLoidStrings() {
        // The round trip from LOID string back to object must give the very same instance, with
        // the boolean argument tried both true and false.
        assertSame(a, VdsUtils.getObjectByLOIDString(VdsUtils.getLOIDAsString(a, pm), true, pm));
        assertSame(b, VdsUtils.getObjectByLOIDString(VdsUtils.getLOIDAsString(b, pm), false, pm));
    }

    @Test
    public void oids() {
        long loid = VdsUtils.getLOID(b, pm);
        // getOID takes a persistent object, a LOID string or an OID; each path must end at an OID
        // whose long primary key is the LOID.
        assertEquals(loid, ((OID) VdsUtils.getOID(b, pm)).getLongPrimaryKey());
        OID oid = (OID) VdsUtils.getOID(DatastoreLoid.asString(loid), pm);
        assertEquals(loid, oid.getLongPrimaryKey());
        // An OID passes through as the same instance, and null gives null.
        assertSame(oid, VdsUtils.getOID(oid, pm));
        assertNull(VdsUtils.getOID(null, pm));
    }

    @Test
    public void loidOfPCClass() {
        // For a persistent object, the LOID of its PC class equals the one getLOID gives.
        assertEquals(VdsUtils.getLOID(a, pm), VdsUtils.getLOIDOfPCClass(a, pm));
    }

    @Test
    public void refusals() {
        // "1-2" is refused as a LOID string, and the message quotes the input.
        assertEquals("Invalid LOID 1-2", assertThrows(JDOUserException.class,
                () -> VdsUtils.getObjectByLOIDString("1-2", true, pm)).getMessage());
        // An argument of a kind getOID does not take, here an Integer, is refused with a
        // JDOUserException.
        assertEquals("invalid argument", assertThrows(JDOUserException.class,
                () -> VdsUtils.getOID(Integer.valueOf(1), pm)).getMessage());
    }

    /** A persistent class; the members the enhancer would add do nothing here. */
    static class Item implements PersistenceCapable {
        /**
         * These members only return null or false or do nothing, so whatever the tests observe
         * comes from the PersistenceManager, not from the Item.
         */
        public PersistenceManager jdoGetPersistenceManager() { return null; }
        public void jdoReplaceStateManager(StateManager sm) { }
        public void jdoProvideField(int i) { }
        public void jdoProvideFields(int[] is) { }
        public void jdoReplaceField(int i) { }
        public void jdoReplaceFields(int[] is) { }
        public void jdoReplaceFlags() { }
        public void jdoCopyFields(Object o, int[] is) { }
        public void jdoMakeDirty(String f) { }
        public Object jdoGetObjectId() { return null; }
        public Object jdoGetTransactionalObjectId() { return null; }
        public Object jdoGetVersion() { return null; }
        public boolean jdoIsDirty() { return false; }
        public boolean jdoIsTransactional() { return false; }
        public boolean jdoIsPersistent() { return false; }
        public boolean jdoIsNew() { return false; }
        public boolean jdoIsDeleted() { return false; }
        public boolean jdoIsDetached() { return false; }
        public PersistenceCapable jdoNewInstance(StateManager sm) { return null; }
        public PersistenceCapable jdoNewInstance(StateManager sm, Object o) { return null; }
        public Object jdoNewObjectIdInstance() { return null; }
        public Object jdoNewObjectIdInstance(Object o) { return null; }
        public void jdoCopyKeyFieldsToObjectId(Object o) { }
        public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier s, Object o) { }
        public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer c, Object o) { }
    }
}
