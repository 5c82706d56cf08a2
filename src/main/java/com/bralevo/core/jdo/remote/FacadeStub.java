/*
 * Client side of the remote protocol. Each public call takes a link from the ComLinkPool and
 * writes the client ID, an op code and its arguments on a new ObjectOutputStream. It then reads
 * the reply through getIn, which turns an EXCEPTION record into a thrown exception. connect must
 * succeed first so that later calls carry a server-issued ID, and it starts a thread that runs
 * run() and pings whenever keepAliveInterval seconds pass without a call. The other calls retry on
 * IOException up to the pool's retry count, while connect and disconnect try once. Links go back
 * to the pool in cleanup, or earlier through releaseIfIOException.
 */
package com.bralevo.core.jdo.remote;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.common.ExceptionWrapper;
import com.bralevo.core.logging.LogEvent;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.metric.Metric;
import com.bralevo.core.metric.MetricSnapshotPacket;
import com.bralevo.core.util.classhelper.ClassHelper;
import com.bralevo.core.version.Version;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;

/**
 * Remote facade stub.
 */
public class FacadeStub implements FacadeConstants, Runnable {

    /**
     * Used by checkForException to load server exception classes by name.
     */
    private ClassLoader loader;
    /**
     * Supplies links and the retry settings. close sets it to null.
     */
    private ComLinkPool pool;
    /**
     * Sent first in every request. It is 0 until connect succeeds and again after disconnect; the
     * server accepts 0 only for connect and ping.
     */
    private int clientID;
    /**
     * In seconds; replaced by the value the server returns on connect.
     */
    private int keepAliveInterval = 3600;
    private Thread pingThread;
    private boolean stopFlag;
    /**
     * Start time of the latest request, set in connect(). run() measures idle time from it.
     */
    private long lastCallTime;

    /**
     * Create a new stub that will be used to make calls to a
     * remote BralevoPersistenceManagerFactory.
     */
    public FacadeStub(ClassLoader loader, ComLinkPool pool) {
        this.loader = loader;
        this.pool = pool;
    }

    /**
     * Close any connections and break the connection to the
     * remote BralevoPersistenceManagerFactory
     */
    public void close() {
        // stopFlag is set before the interrupt so that run's loop ends. The interrupt wakes the
        // thread from its sleep so it sees the flag.
        if (pingThread != null) {
            stopFlag = true;
            pingThread.interrupt();
            pingThread = null;
        }
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    public ComLinkPool getPool() {
        return pool;
    }

    // Implement the Runnable interface, this is used by the ping thread

    public void run() {
        // Sleeps until keepAliveInterval seconds have passed since the last call, then pings. For
        // example, with an interval of 3600 and the last call 1000000 ms ago, it sleeps 2600000
        // ms.
        while (!stopFlag) {
            long diff = keepAliveInterval * 1000 -
                    (System.currentTimeMillis() - lastCallTime);
            if (diff > 0) {
                try {
                    Thread.sleep(diff);
                } catch (InterruptedException e) {
                }
            } else {
                // keepAliveInterval has passed since the last call so ping
                try {
                    // Failures are ignored. Because connect() already updated lastCallTime, the
                    // next attempt waits a full interval.
                    ping();
                } catch (Exception e) {
                }
            }
        }
    }

    private ObjectOutputStream getOut(ComLink comLink) throws IOException {
        // The client ID goes ahead of the op code because dispatch reads it first.
        ObjectOutputStream out = new ObjectOutputStream(comLink.getOutputStream());
        out.writeInt(clientID);
        return out;
    }

    private ObjectInputStream getIn(ComLink comLink) throws IOException {
        // Constructing the input stream reads the server's stream header. checkForException then
        // consumes the status byte, so on return the stream is positioned at the reply's payload.
        ObjectInputStream in = new ObjectInputStream(comLink.getInputStream());
        checkForException(in);
        return in;
    }

    /**
     * Reads the fields in the order writeException writes them. It tries to rebuild the server's
     * exception class through loader, first with a (String, Throwable) constructor and then with
     * (String, Throwable[]), passing the server-side exception as the cause. If loading, both
     * constructors or the cast fail, the BralevoServerSideException itself is thrown.
     */
    private void checkForException(ObjectInputStream in) throws IOException {
        int code = in.readByte();
        if (code != OK) {
            String exClass = in.readUTF();
            String msg = in.readUTF();
            String trace = in.readUTF();
            int datastoreErrorCode = in.readInt();
            RuntimeException ex = null;
            final BralevoServerSideException sse =
                    new BralevoServerSideException(
                            exClass + ": " + msg,
                            trace, datastoreErrorCode);
            try {
                final Class cls = ClassHelper.get()
                        .classForName(exClass, true, loader);
                try {
                    Constructor c = cls.getConstructor(
                            new Class[]{String.class, Throwable.class});
                    ex = (RuntimeException) c.newInstance(
                            new Object[]{msg, sse});
                } catch (Exception e) {
                    Constructor c = cls.getConstructor(
                            new Class[]{String.class, Throwable[].class});
                    ex = (RuntimeException) c.newInstance(
                            new Object[]{msg, new Throwable[]{sse}});
                }
                // Set only when a rebuilt exception wraps the server-side one.
                sse.setHideOwnTrace(true);
            } catch (Exception e) {
            }
            throw ex == null ? sse : ex;
        }
    }

    private ComLink connect() throws IOException {
        // The call time is recorded before allocating, so even a failed attempt counts as activity
        // for the ping thread.
        lastCallTime = System.currentTimeMillis();
        return pool.alloc();
    }

    /**
     * Always throws; the return type lets callers write throw handleException(e).Throw() so that
     * the branch ends there. Errors and the binding's own exceptions pass through unchanged. An
     * IOException becomes a datastore exception, a ClassNotFoundException an invalid-operation
     * exception, and anything else an internal exception.
     */
    private ExceptionWrapper handleException(Throwable e) {
        if (BindingSupportImpl.getInstance().isError(e)) {
            throw (Error) e;
        } else if (BindingSupportImpl.getInstance().isOwnException(e)) {
            throw (RuntimeException) e;
        } else if (e instanceof IOException) {
            throw BindingSupportImpl.getInstance()
                .datastore(e.toString(), e).Throw();
        } else if (e instanceof ClassNotFoundException) {
            throw BindingSupportImpl.getInstance()
                .invalidOperation(e.toString(), e).Throw();
        } else {
            throw BindingSupportImpl.getInstance()
                .internal(e.toString(), e).Throw();
        }
    }

    /**
     * Returns normally only for an IOException with retries left, which makes the caller's loop
     * try again. For example, with a retry count of 3, attempts 1 and 2 are retried, the second
     * after a sleep of retryIntervalMs, and the third failure is thrown. A count of 0 throws on
     * the first failure.
     */
    private void handleException(Throwable e, int retriesSoFar) {
        int retryCount = pool.getRetryCount();
        int retryIntervalMs = pool.getRetryIntervalMs();
        if (e instanceof IOException) {
            if (retriesSoFar >= retryCount) {
                throw handleException(e).Throw();
            } else {
                if (retriesSoFar > 1) {
                    try {
                        Thread.sleep(retryIntervalMs);
                    } catch (InterruptedException x) {
                    }
                }
            }
        } else {
            throw handleException(e).Throw();
        }
    }

    private void cleanup(ComLink comLink) {
        // Runs in every finally block. A link still held here is released with false, and the
        // thread metadata is cleared.
        if (comLink != null) {
            pool.release(comLink, false);
        }
        ModelMetaData.setThreadMetaData(null);
    }

    private ComLink releaseIfIOException(Throwable e, ComLink comLink) {
        // The link is released with true, and the returned null stops cleanup from releasing it a
        // second time.
        if (e instanceof IOException) {
            pool.release(comLink, true);
            comLink = null;
        }
        return comLink;
    }

    /**
     * Connect to the remote BralevoPersistenceManagerFactory with
     * the supplied user name and password. May be called multiple times
     * when connecting with different user names.
     */
    public void connect(String username, String password) {
        ComLink comLink = null;
        try {
            comLink = connect();
            ObjectOutputStream out = getOut(comLink);
            out.writeByte(op_connect);
            // Sends the user, password and version in the order op_connect reads them. A null
            // credential is sent as "", matching the server's handling of null.
            out.writeUTF(username == null ? "" : username);
            out.writeUTF(password == null ? "" : password);
            out.writeUTF(Version.get().getNumber());
            out.flush();
            ObjectInputStream in = getIn(comLink);
            // The new ID replaces any earlier one, so after a reconnect under another user, later
            // calls send the new ID.
            clientID = in.readInt();
            keepAliveInterval = in.readInt();

            // the first time we connected then setup the ping thread
            if (pingThread == null) {
                // Only the first successful connect starts the ping thread; later connects reuse
                // it.
                pingThread = new Thread(this,
                        "VOD Ping " + pool.getFactory());
                pingThread.start();
            }
        } catch (Throwable e) {
            if (comLink != null) {
                comLink = releaseIfIOException(e, comLink);
            }
            // Unlike the retrying calls, connect and disconnect fail on the first error.
            throw handleException(e).Throw();
        } finally {
            cleanup(comLink);
        }
    }

    /**
     * Disconnect from the remote BralevoPersistenceManagerFactory.
     * Does not close it.
     */
    public void disconnect() {
        ComLink comLink = null;
        try {
            comLink = connect();
            ObjectOutputStream out = getOut(comLink);
            out.writeByte(op_disconnect);
            out.flush();
            getIn(comLink);
            // Reset only after the server replies OK, so a failed disconnect keeps the old ID.
            clientID = 0;
        } catch (Throwable e) {
            if (comLink != null) {
                comLink = releaseIfIOException(e, comLink);
            }
            throw handleException(e).Throw();
        } finally {
            cleanup(comLink);
        }
    }

    /**
     * Ping the remote BralevoPersistenceManagerFactory. This is done
     * internally to keep unused connections alive.
     */
    public void ping() {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_ping);
                out.flush();
                getIn(comLink);
                return;
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                // The counter is incremented before handleException, so the first failure counts
                // as 1.
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public Metric[] getMetrics() {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_getMetrics);
                out.flush();
                final ObjectInputStream in = getIn(comLink);
                // The payload is read with readObject and cast. A ClassNotFoundException from that
                // read is not an IOException, so it is not retried and surfaces as an
                // invalid-operation error.
                return (Metric[]) in.readObject();
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public MetricSnapshotPacket getNewMetricSnapshots(int lastId) {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_getNewMetricSnapshots);
                // lastId follows the op code; the server passes it to the factory's matching
                // method and returns one packet.
                out.writeInt(lastId);
                out.flush();
                final ObjectInputStream in = getIn(comLink);
                return (MetricSnapshotPacket) in.readObject();
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public MetricSnapshotPacket getMostRecentMetricSnapshot(int lastId) {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_getMostRecentMetricSnapshot);
                // Same exchange as getNewMetricSnapshots, but the op code selects the factory's
                // most-recent-snapshot method.
                out.writeInt(lastId);
                out.flush();
                final ObjectInputStream in = getIn(comLink);
                return (MetricSnapshotPacket) in.readObject();
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public void setUserMetric(String name, int value) {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_setUserMetric);
                out.writeUTF(name);
                out.writeInt(value);
                out.flush();
                // The reply carries no payload, so the status check inside getIn is all that is
                // needed.
                getIn(comLink);
                return;
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public void incUserMetric(String name, int delta) {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_incUserMetric);
                out.writeUTF(name);
                out.writeInt(delta);
                out.flush();
                // As with setUserMetric, the server replies with the status byte only.
                getIn(comLink);
                return;
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public int getUserMetric(String name) {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_getUserMetric);
                out.writeUTF(name);
                out.flush();
                final ObjectInputStream in = getIn(comLink);
                // Reads the raw int that op_getUserMetric writes after OK.
                return in.readInt();
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

    public LogEvent[] getNewPerfEvents(int lastId) {
        int retryCount = 0;
        for (; ;) {
            ComLink comLink = null;
            try {
                comLink = connect();
                ObjectOutputStream out = getOut(comLink);
                out.writeByte(op_getNewPerfEvents);
                out.writeInt(lastId);
                out.flush();
                ObjectInputStream in = getIn(comLink);
                // The cast matches the LogEvent array that the server writes with writeObject.
                return (LogEvent[]) in.readObject();
            } catch (Throwable e) {
                if (comLink != null) {
                    comLink = releaseIfIOException(e, comLink);
                }
                retryCount++;
                handleException(e, retryCount);
            } finally {
                cleanup(comLink);
            }
        }
    }

}
