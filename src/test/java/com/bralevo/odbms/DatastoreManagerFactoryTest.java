/*
 * Tests datastore sessions end to end against a DatabaseServer started before each test, with the
 * databases demo and other created and started through ServerAdministration. Most tests take
 * DatastoreManager sessions from one factory on demo and check writes, queries, reads, locks,
 * rollback, pool behavior, metrics, schema requests, the compare tool and user rights. Refusals
 * are checked by the error code that refusal() returns. stopServer closes the factory before the
 * server.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.core.metric.Metric;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.tools.AdminToolsTest;
import com.bralevo.odbms.tools.Comparedb;
import com.bralevo.stub.DatabaseServer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Datastore sessions through DatastoreManagerFactory against the database server stand-in.
 */
public class DatastoreManagerFactoryTest {

    /**
     * The OS user name, used as the user of every connection info() builds.
     */
    static final String USER = System.getProperty("user.name");

    DatabaseServer server;
    ServerAdministration admin;
    DatastoreManagerFactory factory;

    @Before
    public void startServer() throws Exception {
        server = new DatabaseServer(0).start();
        // The admin connection uses an empty database name and a null password.
        admin = new ServerAdministration(info("", null));
        for (String db : new String[] {"demo", "other"}) {
            // Each database goes through makeDB, createDB and startDB, in that order.
            admin.makeDB(db);
            admin.createDB(db);
            admin.startDB(db);
        }
        factory = new DatastoreManagerFactory(info("demo", ""), null);
    }

    @After
    public void stopServer() throws Exception {
        // The factory is closed while the server it talks to is still running.
        factory.close();
        server.close();
    }

    ConnectionInfo info(String db, String password) {
        return new ConnectionInfo(new DatabaseImp(db, "localhost", server.getPort()), USER, password);
    }

    /** Registers a class with RPC_SCH_INSCLS on a session of its own. */
    static long registerClass(String name, DatastoreManager dm) throws Exception {
        long loid = dm.getNewLoid(null);
        // A reply of 0 is success here; the schema test shows that inserting the same class again
        // gives 7032.
        assertEquals(0, StandIn.request(dm, sc -> new RPC_SCH_INSCLS(sc, name, loid, null)));
        return loid;
    }

    static DatastoreObject object(long loid, long classLoid, String data) {
        DatastoreObject o = new DatastoreObject(loid);
        // The payload is the text's default-charset bytes, which data() turns back into the same
        // text.
        o.setData(classLoid, 0, ByteBuffer.wrap(data.getBytes()));
        o.setIsNew(true);
        return o;
    }

    static String data(DatastoreObject o) {
        // duplicate leaves the object's own buffer position alone, so data can be called on the
        // same object more than once.
        ByteBuffer b = o.getBytes().duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return new String(bytes);
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so return 0 is never reached.
     */
    static int refusal(Runnable r) {
        try {
            r.run();
            fail("not refused");
            return 0;
        } catch (DatastoreException e) {
            return e.getDatastoreErrorCode();
        }
    }

    @Test
    public void aWrongPasswordOrAStoppedDatabaseFailsAfterTheRetries() {
        ConnectionProperties props = new ConnectionProperties();
        // Two retries 100 ms apart make the failed connect take at least 200 ms.
        props.setConnectRetryCount(2);
        props.setConnectRetryWait(100);
        long start = System.currentTimeMillis();
        assertEquals(7009, refusal(() -> new DatastoreManagerFactory(info("demo", "wrong"), props)));
        assertTrue(System.currentTimeMillis() - start >= 200);
        // Once other is stopped, connecting to it fails with its own code, 7005.
        admin.stopDB("other", false, false, false);
        assertEquals(7005, refusal(() -> new DatastoreManagerFactory(info("other", ""), null)));
    }

    @Test
    public void writeQueryReadLockAndRollBack() throws Exception {
        DatastoreManager dm = factory.getDatastoreManager();
        dm.beginTransaction();
        long person = registerClass("Person", dm);
        DatastoreObject[] people = new DatastoreObject[3];
        for (int i = 0; i < people.length; i++) {
            people[i] = object(dm.getNewLoid(null), person, "person " + i);
        }
        // groupWriteObjects returns null when no object was missing.
        assertNull(dm.groupWriteObjects(people, (short) 0));
        dm.commitTransaction();

        DatastoreManager other = factory.getDatastoreManager();
        other.beginTransaction();
        Object[] extent = other.executeQuery(new DatastoreQuery("Person"),
                DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        assertEquals(3, extent.length);
        // A LOID 100 past the last person, where the test expects no object.
        long missing = people[2].getLOID() + 100;
        DatastoreObject[] read = {new DatastoreObject((DatastoreLoid) extent[1]), new DatastoreObject(missing)};
        // A missing object is listed in objectsNotFound instead of failing the read, and the found
        // ones are still filled.
        GroupOperationResult result = other.groupReadObjects(read, DataStoreLockMode.RLOCK, (short) 0);
        assertArrayEquals(new long[] {missing}, result.objectsNotFound);
        assertEquals("person 1", data(read[0]));

        DatastoreObject one = new DatastoreObject(people[0].getLOID());
        assertTrue(other.readObject(one, DataStoreLockMode.NOLOCK, (short) 0));
        assertEquals("person 0", data(one));
        assertFalse(other.readObject(new DatastoreObject(missing), DataStoreLockMode.NOLOCK, (short) 0));
        // While other holds a read lock, dm's write lock is refused with 7030; once other commits,
        // the same request succeeds.
        other.lockObject(one, DataStoreLockMode.RLOCK, (short) 0);
        dm.beginTransaction();
        assertEquals(7030, refusal(() -> dm.lockObject(one, DataStoreLockMode.WLOCK, (short) 0)));
        other.commitTransaction();
        dm.lockObject(one, DataStoreLockMode.WLOCK, (short) 0);

        DatastoreObject uncommitted = object(dm.getNewLoid(null), person, "gone");
        dm.groupWriteObjects(new DatastoreObject[] {uncommitted}, (short) 0);
        // The uncommitted object is visible to its own session and gone after the rollback.
        assertTrue(dm.readObject(new DatastoreObject(uncommitted.getLOID()), DataStoreLockMode.NOLOCK, (short) 0));
        dm.rollbackTransaction();
        assertFalse(dm.readObject(new DatastoreObject(uncommitted.getLOID()), DataStoreLockMode.NOLOCK, (short) 0));
        dm.close();
        // A second close is accepted, and it leaves no active transaction.
        dm.close();
        assertFalse(dm.isTransactionActive());
    }

    @Test
    public void connectBeforeTheFirstManagerOnly() {
        // A second datastore may be added only before the first getDatastoreManager; later,
        // connect fails with FACTORY_FROZEN, and after close with ALREADY_CLOSED.
        factory.connect(info("other", ""), null);
        DatastoreInfo[] infos = factory.getAllDatastoreInfo();
        assertEquals(2, infos.length);
        // The added datastore gets connection index 1, after demo at 0.
        assertEquals(1, infos[1].getConnectionIndex());
        DatastoreManager dm = factory.getDatastoreManager();
        // LOIDs of the second datastore carry its database id
        assertTrue(dm.getNewLoid(infos[0]) >>> 48 != dm.getNewLoid(infos[1]) >>> 48);
        try {
            factory.connect(info("other", ""), null);
            fail();
        } catch (DatastoreException e) {
            assertEquals("FACTORY_FROZEN", e.getMessage());
        }
        factory.close();
        try {
            factory.connect(info("other", ""), null);
            fail();
        } catch (DatastoreException e) {
            assertEquals("ALREADY_CLOSED", e.getMessage());
        }
    }

    @Test
    public void aCloseRefusedForAConnectionInUseKeepsThePool() {
        PooledConnectionFactory pools = factory._connectionFactory;
        ConnectionInfo demo = info("demo", "");
        // While c is held, both close calls are refused; refusal's code is not checked here.
        Connection c = pools.allocateConnection(demo);
        refusal(pools::close);
        refusal(() -> pools.close(demo, false));
        pools.releaseConnection(c);
        // The refused close left the pool intact, so the released connection comes back as the
        // same object.
        assertSame(c, pools.allocateConnection(demo));
        pools.releaseConnection(c);
        // With no connection in use, closing the demo pool closes c's socket.
        pools.close(demo, false);
        assertFalse(c.getSocketChannel(0).isOpen());
    }

    @Test
    public void aPoolOverItsLoweredMaxActiveClosesIdleConnectionsToOpenAnother() {
        PooledConnectionFactory pools = factory._connectionFactory;
        ConnectionInfo[] users = new ConnectionInfo[2];
        for (int i = 0; i < users.length; i++) {
            admin.addDBUser("demo", "user" + i, "pw", DatastoreUserRole.NORMAL, DatastoreUserPrivileg.READ);
            users[i] = new ConnectionInfo(new DatabaseImp("demo", "localhost", server.getPort()), "user" + i, "pw");
        }
        // Leaves an idle connection of user0 in the pool.
        pools.releaseConnection(pools.allocateConnection(users[0]));
        ConnectionProperties one = new ConnectionProperties();
        one.setMaxActive(1);
        // With maxActive lowered to 1 and an idle connection open, allocating for user1 must close
        // the idle one, so the count of opened connections stays 1.
        pools.configure(info("demo", ""), one);
        Connection c = pools.allocateConnection(users[1]);
        assertEquals(1, pools.getConnectionStatistics()[0].openedConnections);
        pools.releaseConnection(c);
    }

    @Test
    public void anInterruptedWaitForAConnectionEndsAndKeepsTheInterrupt() {
        PooledConnectionFactory pools = factory._connectionFactory;
        ConnectionProperties one = new ConnectionProperties();
        one.setMaxActive(1);
        one.setMaxWait(1000);
        pools.configure(info("demo", ""), one);
        Connection c = pools.allocateConnection(info("demo", ""));
        // With the interrupt flag set and the only connection taken, the wait for a second one
        // ends with a DatastoreException.
        Thread.currentThread().interrupt();
        refusal(() -> pools.allocateConnection(info("demo", "")));
        // Thread.interrupted also clears the flag, so the thread does not stay interrupted after
        // this test.
        assertTrue(Thread.interrupted());
        pools.releaseConnection(c);
    }

    @Test
    public void statisticsAndMetricsReportThePool() {
        DatastoreManager first = factory.getDatastoreManager();
        DatastoreManager second = factory.getDatastoreManager();
        first.beginTransaction();
        second.beginTransaction();
        ConnectionStatistics stats = factory.getConnectionStatistics()[0];
        // Each session in a transaction holds a connection of its own.
        assertEquals(2, stats.openedConnections);
        assertEquals(2, stats.activeConnections);
        // Closing first gives back its connection, so one is available when the metrics are
        // sampled.
        first.close();

        List metrics = new ArrayList();
        factory.addMetrics(metrics, info("demo", ""), true);
        // One int per metric; setIndex ties each metric to its row of buf, which sampleMetrics
        // fills.
        int[][] buf = new int[metrics.size()][1];
        for (int i = 0; i < metrics.size(); i++) {
            ((Metric) metrics.get(i)).setIndex(i);
        }
        factory.sampleMetrics(buf, 0, info("demo", ""));
        for (int i = 0; i < metrics.size(); i++) {
            String name = ((Metric) metrics.get(i)).getName();
            if (name.equals("demo@localhost:TotalOpenedConnections")) assertEquals(2, buf[i][0]);
            if (name.equals("demo@localhost:AvailableConnections")) assertEquals(1, buf[i][0]);
            // Two allocations, one per session; closing first did not lower the opened total.
            if (name.equals("demo@localhost:TotalAllocations")) assertEquals(2, buf[i][0]);
        }
    }

    @Test
    public void schemaRequestsAddRemoveAndIndexClasses() throws Exception {
        DatastoreManager dm = factory.getDatastoreManager();
        long loid = dm.getNewLoid(null);
        // A Connection outside the pool sends the schema requests directly, and the finally closes
        // it.
        Connection c = new Connection(info("demo", ""), null, null);
        c.open(0, 0);
        try {
            assertEquals(0, new RPC_SCH_INSCLS(c.getSocketChannel(0), "Account", loid, null).execute());
            // Inserting the class again gives 7032; once RPC_SCH_DELCLS has removed it, indexing
            // it, deleting it again and querying it all give 7031.
            assertEquals(7032, new RPC_SCH_INSCLS(c.getSocketChannel(0), "Account", loid, null).execute());
            assertEquals(0, new RPC_SCH_CRTIDX(c.getSocketChannel(0), "number", loid, 1, null).execute());
            assertEquals(0, new RPC_SCH_DELCLS(c.getSocketChannel(0), "Account", loid, null).execute());
            assertEquals(7031, new RPC_SCH_CRTIDX(c.getSocketChannel(0), "number", loid, 1, null).execute());
            assertEquals(7031, new RPC_SCH_DELCLS(c.getSocketChannel(0), "Account", loid, null).execute());
        } finally {
            c.close();
        }
        assertEquals(7031, refusal(() -> dm.executeQuery(new DatastoreQuery("Account"),
                DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0)));
    }

    @Test
    public void groupWritesSpanChunksAndReportMissingObjects() throws Exception {
        DatastoreManager dm = factory.getDatastoreManager();
        dm.beginTransaction();
        long blob = registerClass("Blob", dm);
        DatastoreObject[] objs = new DatastoreObject[400];
        // One object of 20000 bytes followed by 399 small ones of about 70 bytes each.
        objs[0] = object(dm.getNewLoid(null), blob, "x".repeat(20000));
        for (int i = 1; i < objs.length; i++) {
            objs[i] = object(dm.getNewLoid(null), blob, "small " + i + " " + "y".repeat(60));
        }
        dm.groupWriteObjects(objs, (short) 0);
        dm.commitTransaction();
        DatastoreObject[] read = new DatastoreObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            read[i] = new DatastoreObject(objs[i].getLOID());
        }
        // A null result means every object was found, and each read copy must match what was
        // written.
        assertNull(dm.groupReadObjects(read, DataStoreLockMode.NOLOCK, (short) 0));
        for (int i = 0; i < objs.length; i++) {
            assertEquals(data(objs[i]), data(read[i]));
        }
        DatastoreObject unknown = object(objs[1].getLOID() + 1000, blob, "never written");
        // Marked not new, so writing it is an update of an object that does not exist, which is
        // reported in objectsNotFound; the delete of read[1] in the same group still takes effect,
        // as the last read shows.
        unknown.setIsNew(false);
        read[1].setIsDeleted(true);
        GroupOperationResult result = dm.groupWriteObjects(new DatastoreObject[] {read[1], unknown}, (short) 0);
        assertArrayEquals(new long[] {unknown.getLOID()}, result.objectsNotFound);
        dm.commitTransaction();
        assertFalse(dm.readObject(new DatastoreObject(objs[1].getLOID()), DataStoreLockMode.NOLOCK, (short) 0));
    }

    @Test
    public void stopdbRefusesWhileSessionsAreOpenUnlessForced() {
        DatastoreManager dm = factory.getDatastoreManager();
        dm.beginTransaction();
        // A stop that is not forced, with a session open, is refused with 7015; the forced stop
        // then succeeds, and the session's next request fails.
        assertEquals(7015, refusal(() -> admin.stopDB("demo", false, true, true)));
        admin.stopDB("demo", true, false, false);
        refusal(() -> dm.getNewLoid(null));
    }

    @Test
    public void comparedbListsTheDifferences() throws Exception {
        DatastoreManager dm = factory.getDatastoreManager();
        dm.beginTransaction();
        long person = registerClass("Person", dm);
        DatastoreObject changed = object(dm.getNewLoid(null), person, "old");
        dm.groupWriteObjects(new DatastoreObject[] {changed}, (short) 0);
        dm.commitTransaction();
        // copy replicates demo as it is now, so the later changes exist only in demo.
        admin.createDBReplication("demo", "copy", false, false, false, null, null, false, false);
        // After the copy, changed gets new data, added is new, and the class Extra is registered.
        changed.setData(person, 1, ByteBuffer.wrap("new".getBytes()));
        DatastoreObject added = object(dm.getNewLoid(null), person, "added");
        dm.groupWriteObjects(new DatastoreObject[] {changed, added}, (short) 0);
        dm.commitTransaction();
        registerClass("Extra", dm);
        String at = "@localhost:" + server.getPort();
        // -value and -fullcompare list each differing class and object; -classes limits the
        // comparison to Person and gives only its count line.
        String all = AdminToolsTest.run(Comparedb.class, "-value", "-fullcompare", "demo" + at, "copy" + at);
        assertEquals("class Extra only in demo\n"
                + "class Person: 2 objects in demo, 1 in copy\n"
                + "object " + DatastoreLoid.asString(changed.getLOID()) + " of Person differs\n"
                + "object " + DatastoreLoid.asString(added.getLOID()) + " of Person only in demo", all);
        assertEquals("class Person: 2 objects in demo, 1 in copy",
                AdminToolsTest.run(Comparedb.class, "-classes", "Person", "demo" + at, "copy" + at));
    }

    @Test
    public void userPrivilegesAndDatabaseModesGovernSessions() {
        admin.addDBUser("demo", "reader", "pw", DatastoreUserRole.NORMAL, DatastoreUserPrivileg.READ);
        ConnectionInfo reader = new ConnectionInfo(new DatabaseImp("demo", "localhost", server.getPort()), "reader", "pw");
        DatastoreManagerFactory readOnly = new DatastoreManagerFactory(reader, null);
        DatastoreManager dm = readOnly.getDatastoreManager();
        DatastoreObject obj = object(dm.getNewLoid(null), 1, "x");
        // The user with only the READ privilege has the write refused with 7035.
        assertEquals(7035, refusal(() -> dm.groupWriteObjects(new DatastoreObject[] {obj}, (short) 0)));
        readOnly.close();
        // In DBAONLY_MULTI mode the normal user reader gets 7010, and an unknown user gets 7007.
        admin.changeDBMode("demo", DatastoreMode.DBAONLY_MULTI);
        assertEquals(7010, refusal(() -> new DatastoreManagerFactory(reader, null)));
        assertEquals(7007, refusal(() -> new DatastoreManagerFactory(
                new ConnectionInfo(new DatabaseImp("demo", "localhost", server.getPort()), "nobody", ""), null)));
    }
}
