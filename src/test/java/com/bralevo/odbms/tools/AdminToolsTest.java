/*
 * Runs each admin tool's main against one DatabaseServer that is started before the tests and
 * closed after them. Each test checks either the reply line the tool prints or, for a refusal, the
 * error code carried by the DatastoreException. Helpers build the name@localhost:port argument,
 * strip the banner from the output and chain make, create and start. Databases persist on the
 * shared server between tests, so each test works on names of its own.
 */
package com.bralevo.odbms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.stub.DatabaseServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each tool run through its main against the database server stand-in.
 */
public class AdminToolsTest {

    /**
     * Shared by every test; startServer sets it and stopServer closes it.
     */
    static DatabaseServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which at() reads back with getPort.
        server = new DatabaseServer(0).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** The database argument of a tool, on the stand-in. */
    static String at(String db) {
        return db + "@localhost:" + server.getPort();
    }

    /** Runs the tool with the database last and returns what the server replied. */
    public static String run(Class tool, String... args) throws Exception {
        String out = ToolRunner.main(tool, args);
        // A limit of 3 gives the banner line, one more line, and the rest of the output as a
        // single part; with fewer than three parts, run returns an empty reply.
        String[] lines = out.split("\\R", 3);
        assertTrue(lines[0], lines[0].startsWith("BRALEVO Utility"));
        return lines.length > 2 ? lines[2].trim() : "";
    }

    /** Runs the tool, which must fail with the server's error code. */
    static void refused(int code, Class tool, String... args) throws Exception {
        // A DatastoreException thrown by the tool reaches this catch unwrapped, because
        // ToolRunner.main rethrows the cause. The AssertionError from fail is not caught and fails
        // the test.
        try {
            run(tool, args);
            fail("not refused");
        } catch (DatastoreException e) {
            assertEquals(e.getMessage(), code, e.getDatastoreErrorCode());
        }
    }

    /** Makes, creates and starts a database. */
    static void started(String db) throws Exception {
        run(Makedb.class, at(db));
        run(Createdb.class, at(db));
        run(Startdb.class, at(db));
    }

    @Test
    public void makedbPassesTheType() throws Exception {
        // -g makes a group database, and the owner reported is the JVM's user.name.
        assertEquals("Made group database g owned by " + System.getProperty("user.name"), run(Makedb.class, "-g", at("g")));
        assertTrue(run(Makedb.class, "-p", at("p")).startsWith("Made personal database p"));
        // Making the same name a second time is refused.
        refused(7002, Makedb.class, at("p"));
    }

    @Test
    public void createdbStartdbStopdbRemovedb() throws Exception {
        // Each refusal depends on the state the steps before it left: not made, made but not
        // created, created, started, stopped, and finally removed.
        refused(7001, Createdb.class, at("life"));
        run(Makedb.class, at("life"));
        refused(7003, Startdb.class, at("life"));
        assertEquals("Created database life, log volumes initialized", run(Createdb.class, "-i", "-il", at("life")));
        refused(7004, Createdb.class, at("life"));
        assertEquals("Started database life", run(Startdb.class, at("life")));
        refused(7006, Startdb.class, at("life"));
        refused(7006, Removedb.class, at("life"));
        assertEquals("Stopped database life", run(Stopdb.class, "-f", "-s", "-st", at("life")));
        refused(7005, Stopdb.class, at("life"));
        run(Startdb.class, at("life"));
        assertEquals("Removed database life and its directory", run(Removedb.class, "-f", "-rmdir", at("life")));
        refused(7001, Startdb.class, at("life"));
    }

    @Test
    public void dbuserAddsDeletesAndChangesPasswords() throws Exception {
        run(Makedb.class, at("users"));
        assertEquals("Added user bob to database users",
                run(Dbuser.class, "-add", "-n", "bob", "-passwd", "pw", "-m", "r", "-role", "DBA", at("users")));
        // Adding the same user twice, giving a wrong old password and deleting a user who is
        // already gone are each refused with their own code.
        refused(7008, Dbuser.class, "-add", "-n", "bob", at("users"));
        refused(7009, Dbuser.class, "-chpasswd", "-n", "bob", "-opasswd", "bad", "-passwd", "new", at("users"));
        assertEquals("Changed password of user bob",
                run(Dbuser.class, "-chpasswd", "-n", "bob", "-opasswd", "pw", "-passwd", "new", at("users")));
        assertEquals("Deleted user bob from database users", run(Dbuser.class, "-delete", "-n", "bob", at("users")));
        refused(7007, Dbuser.class, "-delete", "-n", "bob", at("users"));
    }

    @Test
    public void addvolAddsAVolume() throws Exception {
        run(Makedb.class, at("vols"));
        // The volume size 2G is echoed back as 2048M.
        assertEquals("Added volume fat vol/fat 2048M extent 8 initialized to database vols",
                run(Addvol.class, "-volName", "fat", "-volPath", "vol/fat", "-volSize", "2G", "-extSize", "8", "-i", at("vols")));
        refused(7011, Addvol.class, "-volName", "fat", at("vols"));
    }

    @Test
    public void dbinfoSetsTheMode() throws Exception {
        run(Makedb.class, at("modes"));
        run(Createdb.class, at("modes"));
        // Each mode flag is echoed in the reply; after the last one, -0, starting the database is
        // refused with 7014.
        for (String mode : new String[] {"-m", "-1", "-d", "-r", "-0"}) {
            assertEquals("Mode of database modes set to " + mode, run(Dbinfo.class, mode, at("modes")));
        }
        refused(7014, Startdb.class, at("modes"));
    }

    @Test
    public void comparedbReportsTheDifferences() throws Exception {
        run(Makedb.class, at("left"));
        run(Makedb.class, at("right"));
        assertEquals("No differences between left and right",
                run(Comparedb.class, "-value", "-fullcompare", "-advanced", "-classes", "A", at("left"), at("right")));
        // A missing second database is refused even though the first one exists.
        refused(7001, Comparedb.class, at("left"), at("none"));
    }

    @Test
    public void createreplicaAndRemovereplica() throws Exception {
        // The source must be made, created and started before a replica can be taken from it.
        started("source");
        assertEquals("Replica copy of source: 0 objects copied by 2 threads in batches of 10",
                run(Createreplica.class, "-i", "-threads", "2", "-batchsize", "10", at("source"), at("copy")));
        refused(7002, Createreplica.class, at("source"), at("copy"));
        refused(7001, Createreplica.class, "-nocreate", at("source"), at("none"));
        // With -nocreate and -nocopy, the existing copy is linked again and no objects are copied.
        assertEquals("Replica copy of source: 0 objects copied", run(Createreplica.class, "-nocreate", "-nocopy", at("source"), at("copy")));
        assertEquals("Removed replica copy of source", run(Removereplica.class, "-noremove", at("copy")));
        // After -noremove, removing the copy again is refused with 7016; the copy is then
        // re-linked so that -f -rmdir can remove it together with its directory.
        refused(7016, Removereplica.class, at("copy"));
        run(Createreplica.class, "-nocreate", at("source"), at("copy"));
        assertEquals("Removed replica copy of source", run(Removereplica.class, "-f", "-rmdir", at("copy")));
        refused(7001, Startdb.class, at("copy"));
    }
}
