/*
 * Serves requests from remote stubs. dispatch reads a client ID and an op code from a fresh pair
 * of object streams, checks the client, runs the matching op_ method, and writes a reply. The
 * reply starts with OK, or, through writeException, with EXCEPTION followed by the error details.
 * op_connect checks the configured credentials and version and hands out a new ID, which every
 * later call must send; each accepted call refreshes that client's last-active time. Connected
 * clients live in clientMap, which every access locks, and destroyInactiveClients removes those
 * idle past a given age. The metric and event ops forward their arguments to the factory and send
 * back its result.
 */
package com.bralevo.core.jdo.remote;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.common.Utils;
import com.bralevo.core.jdo.BralevoPMFInternal;
import com.bralevo.core.jdo.remote.event.RemoteEvent;
import com.bralevo.core.logging.LogEvent;
import com.bralevo.core.logging.LogEventStore;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.metric.HasMetrics;
import com.bralevo.core.metric.Metric;
import com.bralevo.core.metric.MetricSnapshotPacket;
import com.bralevo.core.version.Version;
import com.bralevo.odbms.DatastoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDODataStoreException;

/**
 * Remote facade skeleton.
 */
public class FacadeSkel implements FacadeConstants, HasMetrics {

    /**
     * Factory that the metric and event ops forward to. The constructor also takes the metadata,
     * log store and class loader from it.
     */
    private final BralevoPMFInternal pmf;
    private final LogEventStore pes;
    private final ClassLoader loader;

    /**
     * Installed as the thread's metadata for the length of each dispatch call.
     */
    private ModelMetaData jmd;

    /**
     * Credentials that op_connect requires, compared exactly. A null given to the constructor
     * becomes "", so the client must then send empty strings.
     */
    private String username;
    private String password;
    /**
     * Sent to each client on connect. The stub multiplies it by 1000 and uses the result as the
     * idle time in ms before it pings.
     */
    private int keepAliveInterval;

    /**
     * Maps the client ID, as an Integer, to its Client. Every read and write synchronizes on the
     * map itself.
     */
    private Map clientMap = new HashMap();
    /**
     * Last ID handed out. It is incremented before use, so the first ID is 1, and 0 stays free to
     * mean "not connected" in dispatch.
     */
    private int lastClientID;

    /**
     * Counters for calls and connection outcomes, each bumped by the method that handles that
     * case.
     */
    private int callCount;
    private int inactiveClientCount;
    private int connectCount;
    private int disconnectCount;
    private int badAuthCount;
    private int badVersionCount;
    private int pmCreateCount;

    private static final String CAT_REMOTE = "Remote";

    /**
     * Create a facade for the specified pmf. A null username or password
     * is treated as "". keepAliveInterval is sent to each client when it
     * connects.
     */
    public FacadeSkel(BralevoPMFInternal pmf, String username,
            String password, int keepAliveInterval) {
        this.pmf = pmf;
        this.jmd = pmf.getJDOMetaData();
        this.pes = pmf.getLogEventStore();
        loader = pmf.getClassLoader();
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.keepAliveInterval = keepAliveInterval;
    }

    /**
     * Destroy clients that have been inactive for at least ttl millis.
     */
    public void destroyInactiveClients(int ttl) {
        // Expired clients are removed from the map while its lock is held. They are logged and
        // counted only after the lock is released.
        ArrayList inactive = new ArrayList();
        // Example: with now at 100000 and ttl at 30000, the cutoff is 70000. A client last active
        // at 70000 is dropped; one at 70001 is kept.
        long cutoff = System.currentTimeMillis() - ttl;
        synchronized (clientMap) {
            for (Iterator i = clientMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Client c = (Client) e.getValue();
                if (c.lastActive <= cutoff) {
                    inactive.add(c);
                    i.remove();
                }
            }
        }
        // The log level is checked once, so events are built only when finer logging is on.
        boolean log = pes.isFiner();
        for (int i = inactive.size() - 1; i >= 0; --i) {
            Client c = (Client) inactive.get(i);
            if (log) {
                RemoteEvent ev = new RemoteEvent(2,
                        c.lastAddress);
                ev.updateTotalMs();
                pes.log(ev);
            }
            inactiveClientCount++;
        }
    }

    /**
     * Read one request from a client, execute it and write the response.
     */
    public void dispatch(InputStream ins, OutputStream outs, String address)
            throws IOException {
        // Each request uses a new stream pair. The ObjectInputStream constructor reads the header
        // that the stub's new ObjectOutputStream wrote, so both ends must open one pair per call.
        ++callCount;
        ObjectInputStream in = new ObjectInputStream(ins);
        ObjectOutputStream out = new ObjectOutputStream(outs);
        try {
            // Set before anything else and cleared in the finally block, so the metadata does not
            // stay on the thread after the call, even when the call fails.
            ModelMetaData.setThreadMetaData(jmd);

            // find client
            int clientID = in.readInt();
            // ID 0 is what a stub sends before it connects. Any other ID must be in clientMap, or
            // the resulting exception is sent back as an error reply.
            Client client;
            if (clientID != 0) {
                synchronized (clientMap) {
                    client = (Client) clientMap.get(Utils.IntegerValue(
                            clientID));
                }
                if (client == null) {
                    throw new IllegalArgumentException(
                            "Invalid clientID: " + clientID);
                } else {
                    // Each accepted call keeps the client alive as far as destroyInactiveClients
                    // is concerned, and records where the call came from.
                    client.updateLastActive();
                    client.lastAddress = address;
                }
            } else {
                client = null;
            }

            // execute operation
            int op = in.readByte();
            // Without a client, only connect and ping are accepted. For example, op 32 sent with
            // ID 0 ends in an exception reply.
            if (client == null && op != op_connect && op != op_ping) {
                throw BindingSupportImpl.getInstance().invalidOperation(
                        "Not connected: op " + op).Throw();
            }
            switch (op) {

                case op_connect:
                    op_connect(in, out);
                    break;

                case op_disconnect:
                    op_disconnect(out, client);
                    break;

                case op_ping:
                    op_ping(out);
                    break;

                case op_getMetrics:
                    op_getMetrics(out);
                    break;

                case op_getNewMetricSnapshots:
                    op_getNewMetricSnapshots(in, out);
                    break;

                case op_getMostRecentMetricSnapshot:
                    op_getMostRecentMetricSnapshot(in, out);
                    break;

                case op_setUserMetric:
                    op_setUserMetric(in, out);
                    break;

                case op_incUserMetric:
                    op_incUserMetric(in, out);
                    break;

                case op_getUserMetric:
                    op_getUserMetric(in, out);
                    break;

                case op_getNewPerfEvents:
                    op_getNewPerfEvents(in, out);
                    break;

                default:
                    throw BindingSupportImpl.getInstance()
                        .internal("Unknown op: " + op).Throw();

            }

            // Pushes the buffered reply out; the op methods write but never flush.
            out.flush();

        } catch (IOException e) {
            // I/O errors and ThreadDeath propagate to the caller. Every other throwable, including
            // the client and op checks above, becomes an EXCEPTION reply.
            throw e;

        } catch (ThreadDeath e) {
            throw e;

        } catch (Throwable e) {
            writeException(out, e);

        } finally {
            ModelMetaData.setThreadMetaData(null);
        }
    }

    /**
     * Write out throwable that was thrown while executing a remote op.
     */
    public static void writeException(ObjectOutputStream out, Throwable t)
            throws IOException {
        // The record order is fixed, and checkForException in the stub reads it back in the same
        // order: status, class name, message, stack trace, error code.
        out.writeByte(EXCEPTION);
        out.writeUTF(t.getClass().getName());
        String msg = t.getMessage();
        // A null message is sent as "" because writeUTF does not accept null.
        out.writeUTF(msg == null ? "" : msg);
        String trace = getStackTrace(t);
        out.writeUTF(trace);

        // The error code is taken from the first nested exception only when that exception is a
        // DatastoreException inside a JDODataStoreException. Every other case sends 0.
        if (t instanceof JDODataStoreException) {
            JDODataStoreException jdoExc = (JDODataStoreException)t;
            if (jdoExc.getNestedExceptions() != null &&
                jdoExc.getNestedExceptions().length > 0 &&
                jdoExc.getNestedExceptions()[0] instanceof DatastoreException) {
                out.writeInt(((DatastoreException)
                        jdoExc.getNestedExceptions()[0]).getDatastoreErrorCode());
            } else {
                out.writeInt(0);
            }
        } else {
            out.writeInt(0);
        }

        // Flushed here because dispatch's own flush is skipped on the exception path.
        out.flush();
    }

    /**
     * Captures the full printStackTrace output, including causes, as one string for the reply.
     */
    private static String getStackTrace(Throwable t) {
        StringWriter buf = new StringWriter();
        PrintWriter pw = new PrintWriter(buf, false);
        t.printStackTrace(pw);
        pw.close();
        return buf.toString();
    }

    /**
     * Reads the user, the password and then the version, in the order the stub's connect writes
     * them. A bad login is rejected before the version is read.
     */
    private void op_connect(ObjectInputStream in, ObjectOutputStream out)
            throws IOException {

        // get user & password
        String user = in.readUTF();
        String pass = in.readUTF();

        // validate user & password
        if (!(user.equals(username) && pass.equals(password))) {
            badAuthCount++;
            String msg = "Invalid username and/or password during " +
                    "remote server connect";
            if (pes.isWarning()) {
                RemoteEvent ev = new RemoteEvent(4, msg);
                ev.updateTotalMs();
                pes.log(ev);
            }
            throw BindingSupportImpl.getInstance().invalidOperation(msg).Throw();
        }

        // validate version
        String clientVersion = in.readUTF();
		// The version strings must be equal. A mismatch is counted and rejected in the same way as
		// bad credentials.
		if (!clientVersion.equals(Version.get().getNumber())) {
			badVersionCount++;
			String msg = "Version mismatch (server " + Version.get().getNumber() + ", client " + clientVersion + ")";
			if (pes.isWarning()) {
				RemoteEvent ev = new RemoteEvent(3, msg);
				ev.updateTotalMs();
				pes.log(ev);
			}
			throw BindingSupportImpl.getInstance().invalidOperation(msg).Throw();
		}

        // hand out clientID
		Client client = new Client();
        // Both times start equal; only lastActive changes after this.
        client.lastActive = client.created = System.currentTimeMillis();
        synchronized (clientMap) {
            // ID assignment and insertion happen under one lock, so two concurrent connects cannot
            // receive the same ID.
            client.id = ++lastClientID;
            clientMap.put(Utils.IntegerValue(client.id), client);
        }

        // The connect event is logged before the reply is sent. It is then updated in place with
        // any send error and the elapsed time.
        RemoteEvent ev = null;
        if (pes.isFine()) {
            ev = new RemoteEvent(5,
                    client.id + " " + LogEvent.getContext().remoteClient);
            pes.log(ev);
        }

        try {
            // The reply is OK, the new ID and keepAliveInterval, matching the stub's two readInt
            // calls.
            out.writeByte(OK);
            out.writeInt(client.id);
            out.writeInt(keepAliveInterval);

            // Counted only when the whole reply was written without an exception.
            connectCount++;

        } catch (IOException e) {
            if (ev != null) {
                ev.setErrorMsg(e);
            }
            throw e;
        } catch (RuntimeException e) {
            if (ev != null) {
                ev.setErrorMsg(e);
            }
            throw e;
        } finally {
            if (ev != null) {
                ev.updateTotalMs();
            }
        }
    }

    /**
     * client is non-null here, because dispatch refuses every op except connect and ping unless
     * the ID is known.
     */
    private void op_disconnect(ObjectOutputStream out, Client client)
            throws IOException {

        synchronized (clientMap) {
            clientMap.remove(Utils.IntegerValue(client.id));
        }

        if (pes.isFine()) {
            RemoteEvent ev = new RemoteEvent(6,
                    client.id + " " + LogEvent.getContext().remoteClient);
            ev.updateTotalMs();
            pes.log(ev);
        }

        out.writeByte(OK);

        disconnectCount++;
    }

    private void op_ping(ObjectOutputStream out) throws IOException {
        out.writeByte(OK);
    }

    /**
     * Forwards to the factory and sends its result as one serialized object after OK. The snapshot
     * and event ops below work the same way, passing on the lastId read from the request.
     */
    private void op_getMetrics(ObjectOutputStream out) throws IOException {
        Metric metrics[] = pmf.getMetrics();
        out.writeByte(OK);
        out.writeObject(metrics);
    }

    private void op_getNewMetricSnapshots(ObjectInputStream in,
            ObjectOutputStream out) throws IOException {
        int lastId = in.readInt();
        MetricSnapshotPacket packet = pmf.getNewMetricSnapshots(lastId);
        out.writeByte(OK);
        out.writeObject(packet);
    }

    private void op_getMostRecentMetricSnapshot(ObjectInputStream in,
            ObjectOutputStream out) throws IOException {
        int lastId = in.readInt();
        MetricSnapshotPacket packet = pmf.getMostRecentMetricSnapshot(lastId);
        out.writeByte(OK);
        out.writeObject(packet);
    }

    /**
     * setUserMetric and incUserMetric both read a name and then an int, and reply with OK alone.
     */
    private void op_setUserMetric(ObjectInputStream in,
            ObjectOutputStream out) throws IOException {
        String name = in.readUTF();
        int value = in.readInt();
        pmf.setUserMetric(name, value);
        out.writeByte(OK);
    }

    private void op_incUserMetric(ObjectInputStream in,
            ObjectOutputStream out) throws IOException {
        String name = in.readUTF();
        int delta = in.readInt();
        pmf.incUserMetric(name, delta);
        out.writeByte(OK);
    }

    /**
     * The only op whose reply carries a raw int after OK instead of an object.
     */
    private void op_getUserMetric(ObjectInputStream in,
            ObjectOutputStream out) throws IOException {
        String name = in.readUTF();
        int ans = pmf.getUserMetric(name);
        out.writeByte(OK);
        out.writeInt(ans);
    }

    private void op_getNewPerfEvents(ObjectInputStream in,
            ObjectOutputStream out) throws IOException {
        int lastId = in.readInt();
        LogEvent[] events = pmf.getNewPerfEvents(lastId);
        out.writeByte(OK);
        out.writeObject(events);
    }

    /**
     * Both HasMetrics methods are empty, so the skeleton adds no metrics and samples nothing.
     */
    public void addMetrics(List all) {
        // none
    }

    public void sampleMetrics(int[][] buf, int pos) {
        // none
    }

    /**
     * Data kept about one client between calls.
     */
    private static class Client {
        /**
         * id is the key in clientMap. lastAddress holds the address of the most recent accepted
         * call and is included in the event logged when the client expires.
         */
        int id;
        String lastAddress;
        /**
         * Set at connect and on each accepted call; destroyInactiveClients compares it against its
         * cutoff.
         */
        long lastActive;
        long created;

        public Client() {
        }

        public void updateLastActive() {
            lastActive = System.currentTimeMillis();
        }

    }
}
