/*
 * Tests that ConnectionInfo constructors refuse a bad database, user, password or batch size with
 * DatastoreException, and that a null user still works in equals and hashCode.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConnectionInfoTest {

    /**
     * Passes only if make throws a DatastoreException whose message starts with the error name and
     * the refused parameter.
     */
    private static void refused(String what, Runnable make) {
        try {
            make.run();
            fail(what);
        } catch (DatastoreException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("INVALID_CONNECTION_PARAMETER [" + what));
        }
    }

    @Test
    public void refusesInvalidParameters() {
        final DatabaseImp db = new DatabaseImp("demo", "host", 5019);
        // One character over MAX_NAME_LENGTH, the shortest length that is refused.
        final String tooLong = "x".repeat(ConnectionInfo.MAX_NAME_LENGTH + 1);
        refused("database", () -> new ConnectionInfo(null, "u", "p"));
        refused("database", () -> new ConnectionInfo(new DatabaseImp(tooLong, "h", 1), "u", "p"));
        // An empty user is refused, while the null user further down is accepted.
        refused("user", () -> new ConnectionInfo(db, "", "p"));
        refused("password", () -> new ConnectionInfo(db, "u", tooLong));
        refused("loidBatchSize", () -> new ConnectionInfo(db, "u", "p", -1));
        refused("user", () -> new ConnectionInfo(db, tooLong, "p", 1, null, null, null, null, 0));
        // A null user, an empty password and a batch size of 0 are all accepted, and the name is
        // database@host, without the port.
        ConnectionInfo info = new ConnectionInfo(db, null, "", 0);
        assertEquals("demo@host", info.getName());
    }

    @Test
    public void aNullUserComparesAndHashes() {
        DatabaseImp db = new DatabaseImp("demo", "host", 5019);
        ConnectionInfo info = new ConnectionInfo(db, null, "");
        assertTrue(info.equals(new ConnectionInfo(db, null, "")));
        // A non-null user does not equal a null one, even apart from the session name.
        assertFalse(new ConnectionInfo(db, "u", "").equalsWithoutSessionName(info));
        assertEquals(info.hashCode(), new ConnectionInfo(db, null, "").hashCode());
    }
}
