package com.bralevo.odbms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.core.vds.admin.VdsServerAdministration;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.stub.DatabaseServer;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOUserException;
import org.junit.Test;

public class VdsServerAdministrationTest {

    @Test
    public void createDatabaseMakesAndCreatesIt() throws Exception {
        DatabaseServer server = new DatabaseServer(0).start();
        try {
            VdsServerAdministration admin = new VdsServerAdministration("bralevo:localhost:" + server.getPort());
            admin.createDatabase("demo");
            try {
                // The name carries a host other than the server's. The failure surfaces as a
                // JDODataStoreException whose first nested exception holds the server's code 7002.
                admin.createDatabase("bralevo:demo@elsewhere");
                fail();
            } catch (JDODataStoreException e) {
                assertEquals(7002, ((DatastoreException) e.getNestedExceptions()[0]).getDatastoreErrorCode());
            }
            // Each name breaks a different rule: a space, an at sign, a length of 32 characters,
            // and a non-ASCII letter. Each must draw a message that mentions the database name.
            for (String bad : new String[] {"a b", "a@b", "x".repeat(32), "d\u00e9mo"}) {
                try {
                    admin.createDatabase(bad);
                    fail(bad);
                } catch (JDOUserException expected) {
                    assertTrue(expected.getMessage().contains("database name"));
                }
            }
            // the database was created: it can be started
            new ServerAdministration(new com.bralevo.odbms.ConnectionInfo(
                    new com.bralevo.odbms.DatabaseImp("", "localhost", server.getPort()), null, null)).startDB("demo");
        } finally {
            server.close();
        }
    }
}
