/*
 * Tests a FacadeStub talking to a FacadeSkel over a socket served by FacadeServer, with the
 * skeleton wrapping a DatastorePMF on a new database. open() builds the database, a factory with
 * one transaction begun, and a server with credentials admin/secret. Every stub made through
 * stub(), or added by hand, is kept in stubs so close() can shut it before the server and factory.
 * refused() checks that a call fails with exactly the given exception class and a message with the
 * given prefix.
 */
package com.bralevo.core.jdo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.core.jdo.DatastorePMF;
import com.bralevo.core.logging.LogEvent;
import com.bralevo.core.metric.Metric;
import com.bralevo.core.metric.MetricSnapshotPacket;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.StandIn;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FacadeStub and FacadeSkel over a socket, serving a factory on the database server stand-in.
 */
public class FacadeTest {

    ConnectionInfo cinfo;
    DatastoreManagerFactory factory;
    FacadeServer server;
    List stubs = new ArrayList();

    @Before
    public void open() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        dm.rollbackTransaction();
        dm.close();
        cinfo = new ConnectionInfo(dm.getPrimaryDatastoreInfo().getDatabase(),
                System.getProperty("user.name"), "");
        factory = new DatastoreManagerFactory(cinfo, null);
        // metricsAndSnapshotsReportThePool relies on this transaction: TotalAllocations reads 1 in
        // its first snapshot and 2 after it begins another.
        factory.getDatastoreManager().beginTransaction();
        server = serve(new FacadeSkel(new DatastorePMF(factory, cinfo), "admin", "secret", 60), 60000);
    }

    @After
    public void close() throws Exception {
        // Stubs are closed first, then the server they talk to, then the factory the server wraps.
        for (int i = 0; i < stubs.size(); i++) ((FacadeStub) stubs.get(i)).close();
        server.close();
        factory.close();
    }

    FacadeServer serve(FacadeSkel skel, int ttl) throws IOException {
        return new FacadeServer(skel, 0, ttl).start();
    }

    FacadeStub stub(FacadeServer s, boolean connect) {
        FacadeStub stub = new FacadeStub(getClass().getClassLoader(),
                new ComLinkPool("localhost", s.getPort(), 2, 10));
        stubs.add(stub);
        // Passing false leaves the stub unconnected, so a test can try bad credentials first.
        if (connect) stub.connect("admin", "secret");
        return stub;
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a call that succeeds
     * escapes this catch and fails the test.
     */
    static void refused(Runnable call, Class type, String msg) {
        try {
            call.run();
            fail();
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().startsWith(msg));
        }
    }

    @Test
    public void connectRefusesAWrongPasswordThenConnectsAndPings() {
        FacadeStub stub = stub(server, false);
        try {
            stub.connect("admin", "wrong");
            fail();
        } catch (JDOUserException e) {
            assertEquals("Invalid username and/or password during remote server connect", e.getMessage());
            assertTrue(e.getCause() instanceof BralevoServerSideException);
            assertTrue(e.getCause().toString().contains("FacadeSkel.op_connect"));
        }
        stub.connect("admin", "secret");
        stub.ping();
    }

    @Test
    public void metricsAndSnapshotsReportThePool() {
        FacadeStub stub = stub(server, true);
        Metric[] metrics = stub.getMetrics();
        Metric allocations = null;
        for (int i = 0; i < metrics.length; i++) {
            if (metrics[i].getName().equals("TotalAllocations")) allocations = metrics[i];
        }
        // Asking from id 0 returns the first snapshot, and its id is the base for the next
        // request.
        MetricSnapshotPacket first = stub.getNewMetricSnapshots(0);
        assertEquals(1, first.getValue(allocations));
        factory.getDatastoreManager().beginTransaction();
        MetricSnapshotPacket second = stub.getMostRecentMetricSnapshot(first.getId());
        assertTrue(second.getId() > first.getId());
        assertEquals(2, second.getValue(allocations));
    }

    @Test
    public void userMetricsAreKeptByName() {
        FacadeStub stub = stub(server, true);
        // incUserMetric adds to the stored value, so orders goes 5 + 2 = 7. refunds is never set,
        // and one increment of 3 leaves it at 3.
        stub.setUserMetric("orders", 5);
        stub.incUserMetric("orders", 2);
        stub.incUserMetric("refunds", 3);
        assertEquals(7, stub.getUserMetric("orders"));
        assertEquals(3, stub.getUserMetric("refunds"));
    }

    @Test
    public void newPerfEventsAreTheConnectsSinceTheLastId() {
        FacadeStub stub = stub(server, true);
        // Each connect logs one perf event. The second field counts the connects, 1 here and 2
        // after the next stub connects.
        LogEvent[] events = stub.getNewPerfEvents(0);
        assertEquals(1, events.length);
        assertTrue(events[0].toString(), events[0].toString().startsWith("5 1 /127.0.0.1:"));
        stub(server, true);
        // Passing the last id seen returns only the newer event.
        events = stub.getNewPerfEvents(events[0].getId());
        assertEquals(1, events.length);
        assertTrue(events[0].toString().startsWith("5 2 /127.0.0.1:"));
    }

    @Test
    public void disconnectThenCallsAreRefusedAndCloseStopsPingAndPool() throws Exception {
        FacadeStub stub = stub(server, true);
        stub.disconnect();
        refused(stub::getMetrics, JDOUserException.class, "Not connected: op 32");
        Thread ping = null;
        // The ping thread is looked up by the name built from the pool's factory while the stub is
        // still open. This lets the test check after close() that the thread ends.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("VOD Ping " + stub.getPool().getFactory())) ping = t;
        }
        ComLinkPool pool = stub.getPool();
        // A link is allocated and released so the pool holds an open link. Once the stub is
        // closed, that link's socket must report itself closed.
        ComLink link = pool.alloc();
        pool.release(link, false);
        stub.close();
        ping.join(5000);
        assertFalse(ping.isAlive());
        try {
            link.getInputStream();
            fail();
        } catch (IOException e) {
            assertEquals("Socket is closed", e.getMessage());
        }
    }

    @Test
    public void idleClientIsDropped() throws Exception {
        // A second server with a ttl of 50. The 300 ms sleep outlasts it, so the server has
        // dropped client 1 when the stub pings.
        FacadeServer quick = serve(new FacadeSkel(new DatastorePMF(factory, cinfo), "admin", "secret", 60), 50);
        try {
            FacadeStub stub = stub(quick, true);
            Thread.sleep(300);
            refused(stub::ping, JDOFatalInternalException.class, "java.lang.IllegalArgumentException: Invalid clientID: 1");
        } finally {
            // Closing in finally matters because close() only closes the shared server.
            quick.close();
        }
    }

    @Test
    public void linkFailuresAreRetriedThenDatastoreErrors() throws Exception {
        // a port held by a socket that doesn't listen refuses every connection
        try (Socket holder = new Socket()) {
            holder.bind(new InetSocketAddress("localhost", 0));
            FacadeStub stub = new FacadeStub(getClass().getClassLoader(),
                    new ComLinkPool("localhost", holder.getLocalPort(), 2, 10));
            stubs.add(stub);
            refused(() -> stub.connect("admin", "secret"), JDODataStoreException.class, "java.net.ConnectException");
            // ping on a stub that never connected fails with the same connect error, not with "Not
            // connected".
            refused(stub::ping, JDODataStoreException.class, "java.net.ConnectException");
        }
    }
}
