package com.bralevo.odbms;

import com.bralevo.core.metric.BaseMetric;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.FTSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Connections are held in pools, one pool per connection name.
 * Individual connection pooling properties can be configured via
 * {@link #configure(ConnectionInfo, ConnectionProperties)}.
 */
public final class PooledConnectionFactory implements ConnectionFactory {

    private static final boolean LOGGING = PackageHelper.isLogging();

    private static final Logger LOGGER = PackageHelper.getLogger();

    private static final String LOGNAME = PooledConnectionFactory.class.getName();

    private final Map _pools = new HashMap();

    private final ExecutorService executor;

    public PooledConnectionFactory(ExecutorService executor) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "PooledConnectionFactory");
        this.executor = executor;
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "PooledConnectionFactory");
    }

    /**
     * Returns the executor given at construction.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Tell the factory how to configure the session.
     * 
     * @param cinfo
     *            The connection information.
     * @param properties
     *            The pool properties, or null for the defaults.
     * @return The datastore information
     */
    public DatastoreInfo configure(ConnectionInfo cinfo,
            ConnectionProperties properties) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "configure", cinfo);

        DatastoreInfo dinfo = null;

        // Creating or replacing the pool and reading the datastore info both happen under the
        // factory lock. That read may open a connection, so other lookups on this factory wait
        // until it finishes.
        synchronized (this) {
            ConnectionPool pool = (ConnectionPool) _pools.get(cinfo.getName());

            if (pool == null) {
                pool = new ConnectionPool(cinfo.getName(), properties == null
                        ? ConnectionProperties.DEFAULT_PROPERTIES : properties);
                _pools.put(cinfo.getName(), pool);
            } else {
                // An existing pool keeps its connections and only takes the new properties. A null
                // argument resets them to the defaults.
                pool._properties = properties == null
                        ? ConnectionProperties.DEFAULT_PROPERTIES : properties;
            }

            dinfo = pool.getDatastoreInfo(cinfo);
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "configure", dinfo);

        return dinfo;
    }

    public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "getDatastoreInfo", cinfo);

        ConnectionPool pool = null;

        synchronized (this) {
            pool = (ConnectionPool) _pools.get(cinfo.getName());
        }

        if (pool == null)
            throw PackageHelper.logException(LOGNAME, "getDatastoreInfo", new DatastoreException(
                    "CANT_ALLOCATE_CONNECTION", new Object[] {
                        cinfo.toString()
                    }));

        DatastoreInfo dinfo = pool.getDatastoreInfo(cinfo);

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "getDatastoreInfo", dinfo);

        return dinfo;
    }

    // ******************************************************* ConnectionFactory

    public void close() {
        if (PooledConnectionFactory.LOGGING)
            PooledConnectionFactory.LOGGER.entering(LOGNAME, "close");

        synchronized (this) {
            Iterator iter = _pools.values().iterator();

            while (iter.hasNext()) {
                ConnectionPool pool = (ConnectionPool) iter.next();
                pool.close();
            }

            // This is reached only if every pool closed without throwing.
            _pools.clear();
        }

        if (PooledConnectionFactory.LOGGING)
            PooledConnectionFactory.LOGGER.exiting(LOGNAME, "close");
    }

    public void close(ConnectionInfo info, boolean onlyIdleConnections) {
        if (PooledConnectionFactory.LOGGING)
            PooledConnectionFactory.LOGGER.entering(LOGNAME, "close", info);

        synchronized (this) {
            ConnectionPool pool = (ConnectionPool) _pools.get(info.getName());
            if (pool != null) {
                // This keeps the pool registered and closes only connections not currently
                // allocated.
                if (onlyIdleConnections)
                    pool.closeIdleConnections();
                else {
                    // The pool is unregistered only after close, so a close refused because
                    // connections are still in use leaves it registered and open.
                    pool.close();
                    _pools.remove(info.getName());
                }
            }
        }

        if (PooledConnectionFactory.LOGGING)
            PooledConnectionFactory.LOGGER.exiting(LOGNAME, "close");
    }

    public Connection allocateConnection(ConnectionInfo info) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "allocateConnection", info);

        // Find the pool that we should get the connection from
        Connection connection = null;
        ConnectionPool pool = null;

        // Only the lookup holds the factory lock. A pool's wait for a connection then blocks only
        // callers of that pool.
        synchronized (this) {
            pool = (ConnectionPool) _pools.get(info.getName());
        }

        // A pool exists only after configure has been called for this connection name.
        if (pool == null)
            throw PackageHelper.logException(LOGNAME, "allocateConnection", new DatastoreException(
                    "CANT_ALLOCATE_CONNECTION", new Object[] {
                        info.toString()
                    }));

        // Allocate a connection from the pool
        connection = pool.allocateConnection(info);
        connection.setLastUsedTimestamp();

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "allocateConnection", connection);

        if (FTSRequest.DEBUG_FTS) {
            System.err.println("*** Pool returning connection ["
                    + System.identityHashCode(connection)
                    + "], socket channels: ("
                    + System.identityHashCode(connection.getSocketChannel(0))
                    + ", "
                    + System.identityHashCode(connection.getSocketChannel(1))
                    + "), state: " + connection.getStatus());
        }

        return connection;
    }

    public void invalidateConnection(Connection connection) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "invalidateConnection", connection);

        // If no pool has this connection's name, for example after the pool was closed, nothing
        // happens and the connection is not closed here.
        ConnectionPool pool = null;
        synchronized (this) {
            pool = (ConnectionPool) _pools.get(connection.getConnectionInfo().getName());
        }
        if (pool != null) {
            pool.invalidateConnection(connection);
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "invalidateConnection");
    }

    public void releaseConnection(Connection connection) {
        if (FTSRequest.DEBUG_FTS) {
            System.err.println("*** pool releasing connection ["
                    + System.identityHashCode(connection) + "]");
        }

        if (LOGGING)
            LOGGER.entering(LOGNAME, "releaseConnection", connection);

        // Get the pool from the connection and return it
        ConnectionPool pool = null;
        synchronized (this) {
            pool = (ConnectionPool) _pools.get(connection.getConnectionInfo().getName());
        }

        // Update the idle last used stamp on the connection
        connection.setLastUsedTimestamp();

        // If no pool has this connection's name, the connection is neither pooled nor closed.
        if (pool != null) {
            pool.releaseConnection(connection);
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "releaseConnection");
    }

    // ******************************************* Connection pool stats methods

    public synchronized ConnectionStatistics[] getConnectionStatistics() {
        // The array is sized from the map, and each slot takes the next pool from the iterator.
        ConnectionStatistics[] array = new ConnectionStatistics[_pools.size()];

        Iterator iter = _pools.values().iterator();
        for (int i = 0; i < array.length; i++) {
            ConnectionPool pool = (ConnectionPool) iter.next();
            array[i] = new ConnectionStatistics(pool._name,
                    pool._openedConnections.size(), pool._openedConnections.size()
                            - pool._availableConnections.size(),
                    pool._totalConnectionFailures, pool._totalInvalidatedConnections,
                    pool._totalConnectionRetries, pool._totalAllocatedConnectionIdleTimeouts,
                    pool._totalConnectionIdleTimeouts, pool._totalAllocationTimeouts,
                    pool._totalAllocationFailures, pool._maxAllocationWaitTime,
                    pool._totalAllocationWaitTime
                            / (pool._totalAllocations > 0 ? pool._totalAllocations : 1));
        }

        return array;
    }

    /**
     * Add metrics for the specified connection pool to list.
     * @param list   Existing list to which to append metrics.
     * @param cinfo  Will be used to find pool for which to add metrics.
     */
    public synchronized void addMetrics(List list, ConnectionInfo cinfo, boolean usePrefix) {
        String poolName = cinfo.getName();
        ConnectionPool pool = (ConnectionPool) _pools.get(poolName);
        if (pool != null) {
            // When usePrefix is true, metric ids are prefixed with the pool name and a colon,
            // which keeps them apart when several pools report into one list.
            pool.addMetrics(usePrefix ? poolName + ":" : "", list);
        }
    }

    /**
     * Sample metrics for the specified connection pool.
     * @param buf The metrics buffer.
     * @param pos The position in each metric row at which to store the sample.
     * @param cinfo  Will be used to find pool for which to sample metrics.
     */
    public synchronized void sampleMetrics(int[][] buf, int pos, ConnectionInfo cinfo) {
        ConnectionPool pool = (ConnectionPool) _pools.get(cinfo.getName());
        if (pool != null) {
            pool.sampleMetrics(buf, pos);
        }
    }

    // *************************************************** ConnectionPool class

    private final class ConnectionPool extends SchemaVersionHolder {

        volatile int _totalConnectionFailures = 0;

        volatile int _totalInvalidatedConnections = 0;

        volatile int _totalConnectionRetries = 0;

        volatile int _totalAllocatedConnectionIdleTimeouts = 0;

        volatile int _totalConnectionIdleTimeouts = 0;

        volatile int _totalAllocationTimeouts = 0;

        volatile int _totalAllocationFailures = 0;

        volatile int _totalAllocationWaitTime = 0;

        volatile int _maxAllocationWaitTime = 0;

        volatile int _totalAllocations = 0;

        final String _name;

        final Set _openedConnections;

        final List _availableConnections;

        ConnectionProperties _properties;

        private final LinkedList _requestQueue;

        private volatile boolean _closing;

        // Stats metrics
        private BaseMetric metricTotalConnectionFailures;

        private BaseMetric metricTotalInvalidatedConnections;

        private BaseMetric metricTotalConnectionRetries;

        private BaseMetric metricTotalAllocatedConnectionIdleTimeouts;

        private BaseMetric metricTotalConnectionIdleTimeouts;

        private BaseMetric metricTotalAllocationTimeouts;

        private BaseMetric metricTotalAllocationFailures;

        private BaseMetric metricTotalAllocationWaitTime;

        private BaseMetric metricMaxAllocationWaitTime;

        private BaseMetric metricTotalAllocations;

        private BaseMetric metricOpenedConnections;

        private BaseMetric metricAvailableConnections;

        private static final String CAT_POOL = "Conn Pool";

        public ConnectionPool(String name, ConnectionProperties properties) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "ConnectionPool", new Object[] {
                        name, properties
                });

            _name = name;
            _properties = properties;
            // Both collections are presized to maxActive, which is the most connections a pool
            // counts as opened.
            _openedConnections = new HashSet(_properties._maxActive);
            _availableConnections = new ArrayList(_properties._maxActive);
            _requestQueue = new LinkedList();

            // When the properties suppress schema modification detection, schema version
            // validation is turned off for this pool.
            if (properties.isSuppressSchemaModificationDetection()) {
                disableVersionValidation();
            }

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "ConnectionPool");
        }

        /**
         * Add metrics for this pool to list.
         * @param prefix the prefix to use before metric name
         * @param list  List to which to add metrics.
         */
        public void addMetrics(String prefix, List list) {
            String name = _name;

            list.add(metricTotalConnectionFailures = new BaseMetric(prefix
                    + "TotalConectionFailures", "TotalConnectionFailures:" + name, CAT_POOL,
                    "Total number of connection failures during establishing or opening connections",
                    0, 1));
            list.add(metricTotalInvalidatedConnections = new BaseMetric(prefix
                    + "TotalInvalidatedConnections", "TotalInvalidatedConnections:" + name,
                    CAT_POOL, "Total number of connections that have been invalidated from pool",
                    0, 1));
            list.add(metricTotalConnectionRetries = new BaseMetric(prefix + "TotalConnectionRetries",
                    "TotalConnectionRetries:" + name, CAT_POOL,
                    "Total number of connection retries ", 0, 1));
            list
                    .add(metricTotalAllocatedConnectionIdleTimeouts = new BaseMetric(
                            prefix + "TotalAllocatedConnectionIdleTimeouts",
                            "TotalAllocatedConnectionIdleTimeouts:" + name, CAT_POOL,
                            "Total number of allocated connections that have been idle for more than certain amount of time.",
                            0, 1));
            list.add(metricTotalAllocationTimeouts = new BaseMetric(prefix
                    + "TotalAllocationTimeouts", "TotalAllocationTimeouts:" + name, CAT_POOL,
                    "Total number of times we had to wait during a connection allocation", 0,
                    1));
            list.add(metricTotalAllocationFailures = new BaseMetric(prefix
                    + "TotalAllocationFailures", "TotalAllocationFailures:" + name, CAT_POOL,
                    "Total number of times connection could not be created because the pool was full and no connection could be invalidated",
                    0, 1));
            list.add(metricTotalAllocationWaitTime = new BaseMetric(prefix
                    + "TotalAllocationWaitTime", "TotalAllocationWaitTime:" + name, CAT_POOL,
                    "Total time spent while waiting during connection allocation", 0,
                    1));
            list.add(metricMaxAllocationWaitTime = new BaseMetric(prefix + "MaxAllocationWaitTime",
                    "MaxAllocationWaitTime:" + name, CAT_POOL,
                    "Maximum amount of time ever spent waiting for a connection allocation", 0,
                    1));
            list.add(metricTotalAllocations = new BaseMetric(prefix + "TotalAllocations",
                    "TotalAllocations:" + name, CAT_POOL,
                    "Total number of times a connection was allocated", 0, 1));
            list.add(metricOpenedConnections = new BaseMetric(prefix + "TotalOpenedConnections",
                    "TotalOpenedConnections:" + name, CAT_POOL,
                    "Total number of connections that have been opened, some could be in use, some could be available for use", 
                    0, 1));
            list.add(metricAvailableConnections = new BaseMetric(prefix + "AvailableConnections",
                    "AvailableConnections:" + name, CAT_POOL,
                    "Total number of available connections that are currently available for use",
                    0, 1));
        }

        /**
         * Sample metrics for this pool.
         * @param buf The metrics buffer.
         * @param pos The position in each metric row at which to store the sample.
         */
        public void sampleMetrics(int[][] buf, int pos) {
            // metricTotalConnectionFailures and the other metric fields are set only by
            // addMetrics, so addMetrics must have run for this pool first.
            buf[metricTotalConnectionFailures.getIndex()][pos] = _totalConnectionFailures;
            buf[metricTotalInvalidatedConnections.getIndex()][pos] = _totalInvalidatedConnections;
            buf[metricTotalConnectionRetries.getIndex()][pos] = _totalConnectionRetries;
            buf[metricTotalAllocatedConnectionIdleTimeouts.getIndex()][pos] = _totalAllocatedConnectionIdleTimeouts;
            buf[metricTotalAllocationTimeouts.getIndex()][pos] = _totalAllocationTimeouts;
            buf[metricTotalAllocationFailures.getIndex()][pos] = _totalAllocationFailures;
            buf[metricTotalAllocationWaitTime.getIndex()][pos] = _totalAllocationWaitTime;
            buf[metricMaxAllocationWaitTime.getIndex()][pos] = _maxAllocationWaitTime;
            buf[metricTotalAllocations.getIndex()][pos] = _totalAllocations;
            buf[metricOpenedConnections.getIndex()][pos] = _openedConnections.size();
            buf[metricAvailableConnections.getIndex()][pos] = _availableConnections.size();
        }

        //*************************************************** Pool management
        //*********************************************************************************************

        /**
         * Close the pool.
         */
        public void close() {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "close()");

            if (LOGGING)
                LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available",
                        new Object[] {
                                new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size())
                        });

            synchronized (_availableConnections) {
                // If we don't have the same amount of open connections as
                // available connections it means we cannot close the
                // connections
                if (_availableConnections.size() != _openedConnections.size())
                    throw new DatastoreException("CANT_CLOSE_CONNECTIONS", new Object[] {
                        _name
                    });

                _closing = true;

                // Notify all waiting threads... the pool is going to
                // be shut down
                _availableConnections.notifyAll();

                // Close all of the open connections and remove them
                // from the pool
                for (Iterator iter = _openedConnections.iterator(); iter.hasNext();) {
                    Connection connection = null;

                    try {
                        connection = (Connection) iter.next();

                        if (LOGGING)
                            LOGGER.log(Level.FINEST, "Closing connection [{0}]", connection);

                        connection.close();
                    } catch (DatastoreException e) {
                        if (LOGGING)
                            LOGGER.log(Level.SEVERE,
                                    "Exception closing connection on datastore [{0}]: [{1}]",
                                    new Object[] {
                                            _name, e.getMessage()
                                    });
                    } finally {
                        // Removal is in finally, so a connection whose close fails still leaves
                        // both collections.
                        iter.remove();
                        _availableConnections.remove(connection);
                    }
                }
            }

            // This line is reached only after a successful close, when no connection remains.
            _closing = false;

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "close()");
        }

        /**
         * Get datastore information for the session.
         * 
         * @param cinfo connection information for use
         * @return the datastore information
         */
        public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "getDatastoreInfo", cinfo);

            DatastoreInfo dinfo = null;

            // Get a connection
            synchronized (_availableConnections) {
                // Create a new connection
                if (_openedConnections.size() == 0) {
                    Connection connection = createConnection(cinfo, false);
                    // The first connection of a pool stays available for later allocations.
                    _availableConnections.add(0, connection);
                    dinfo = connection.getDatastoreInfo();
                }
                // Connections are already available
                else {
                    Connection connection = null;
                    for (Iterator iter = _openedConnections.iterator(); iter.hasNext()
                            && connection == null;) {
                        connection = (Connection) iter.next();
                        // Any opened connection, in use or not, whose info differs only by session
                        // name can supply the datastore info. No new connection is opened in that
                        // case.
                        if (!connection.getConnectionInfo().equalsWithoutSessionName(cinfo)) {
                            connection = null;
                        }
                    }

                    // Return the existing connection
                    if (connection != null) {
                        dinfo = connection.getDatastoreInfo();
                    }
                    // Create a new connection
                    else {
                        connection = createConnection(cinfo, false);
                        // Add connection that was successfully created to
                        // the list of available connections
                        if (connection != null) {
                            _availableConnections.add(0, connection);
                            dinfo = connection.getDatastoreInfo();
                        }
                        // Connection creation failed... try to make some
                        // room by closing an old connection
                        else {
                            // There are available connections to close
                            if (_availableConnections.size() > 0) {
                                // The least recently released connection is closed to free a slot
                                // before one retry.
                                invalidateConnection((Connection) _availableConnections.remove(_availableConnections.size() - 1));
                                connection = createConnection(cinfo, false);
                                _availableConnections.add(0, connection);
                                dinfo = connection.getDatastoreInfo();
                            }
                            // Connection creation failed and there isn't
                            // anything we can close (try one more
                            // time to create the connection outside of the
                            // pool accounting rules)
                            else {
                                // Here every opened connection is in use. A connection outside the
                                // pool limit is opened just to read the datastore info and then
                                // closed.
                                connection = createConnection(cinfo, true);
                                dinfo = connection.getDatastoreInfo();
                                connection.close();
                            }
                        }
                    }
                }
            }

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "getDatastoreInfo", dinfo);

            return dinfo;
        }

        /**
         * Allocate a connection from the pool.
         * 
         * @param info connection information for use
         * @return the connection
         */
        public Connection allocateConnection(ConnectionInfo info) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "allocateConnection", info);

            // The timeout is 0 for no waiting and -1 for an unbounded wait. Any other value is the
            // number of milliseconds for a single wait.
            int timeout = _properties._maxWait;

            if (LOGGING)
                LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available",
                        new Object[] {
                                new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size())
                        });

            // Make sure that the pool is not shutting down, check if
            // there are existing available connections, if there are not
            // try to create a connection otherwise wait and try again
            Connection connection = null;
            synchronized (_availableConnections) {
                // The loop exits with no connection when close() sets _closing and calls
                // notifyAll, or through a break when no further wait is allowed or the wait is
                // interrupted. All cases end in the exception below.
                while (!_closing && connection == null) {
                    // There is an existing available connection
                    if (_availableConnections.size() != 0) {
                        Connection secondChance = null;

                        for (Iterator iter = _availableConnections.iterator(); iter.hasNext()
                                && connection == null;) {
                            connection = (Connection) iter.next();
                            if (secondChance == null
                                    && connection.getConnectionInfo().equalsWithoutSessionName(info)) {
                                secondChance = connection;
                            }

                            // If this is the connection that we want
                            // remove it!
                            if (connection.getConnectionInfo().equals(info)) {
                                iter.remove();
                            } else {
                                connection = null;
                            }
                        }

                        // Fall back to a connection that differs only by
                        // session name
                        connection = connection == null
                                && secondChance != null
                                && _availableConnections.remove(secondChance)
                                        ? secondChance : connection;

                        // Found an appropriate connection so return it,
                        // otherwise create new
                        if (connection == null) {
                            // Connection will be created after a prior
                            // connection is removed.
                            // We move the removal up here to make sure
                            // that the number of opened connections
                            // don't exceed max active if they are inactive
                            // connections
                            if (_openedConnections.size() >= _properties._maxActive) {
                                if (LOGGING)
                                    LOGGER.log(Level.FINER,
                                            "Closing connection to open one for [{0}]", info);

                                invalidateConnection((Connection) _availableConnections.remove(_availableConnections.size() - 1));
                            }

                            // Create a new connection and use it
                            connection = createConnection(info, false);
                        }
                    }
                    // There are no available connections
                    else {
                        // Try to create a new connection (null is returned
                        // if the pool is full)
                        connection = createConnection(info, false);

                        // The connection couldn't be allocated loop around
                        // again and check if we have been given a
                        // connection
                        if (connection == null) {
                            // See if we are blocking
                            if (timeout != ConnectionProperties.IMMEDIATE_TIMEOUT) {
                                try {
                                    if (LOGGING)
                                        LOGGER.log(Level.FINER,
                                                "Thread [{0}] waiting for connection for [{1}] millseconds",
                                                new Object[] {
                                                        Thread.currentThread(),
                                                        new Integer(timeout)
                                                });

                                    long time = System.currentTimeMillis();
                                    _requestQueue.addLast(Thread.currentThread());
                                    // The thread joins the queue and waits under the same monitor,
                                    // so a releasing thread can only take it from the queue while
                                    // it is already waiting. A timeout of -1 becomes wait(0),
                                    // which waits until notified or interrupted.
                                    _availableConnections.wait(timeout == ConnectionProperties.INFINITE_TIMEOUT ? 0 : timeout);

                                    // Wait only once
                                    timeout = ConnectionProperties.IMMEDIATE_TIMEOUT;

                                    _requestQueue.remove(Thread.currentThread());

                                    // This is the elapsed wall-clock time in milliseconds,
                                    // narrowed to int.
                                    int waitTime = (int) (System.currentTimeMillis() - time);

                                    _totalAllocationWaitTime += waitTime;
                                    if (waitTime > _maxAllocationWaitTime) {
                                        _maxAllocationWaitTime = waitTime;
                                    }

                                } catch (InterruptedException e) {
                                    // A releasing thread takes us off the queue and
                                    // interrupts us when a connection is available; try
                                    // again. Any other interrupt ends the wait and is kept.
                                    if (_requestQueue.remove(Thread.currentThread())) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                            }
                            // Exit the loop on the basis that this is what
                            // the user has experienced with an exception
                            // being thrown
                            else {
                                if (LOGGING)
                                    LOGGER.log(Level.FINER,
                                            "No connection available within timeout period");
                                break;
                            }
                        }
                    }
                }

                // With maxWait 0 the caller never waits, so a failure then counts only as an
                // allocation failure and not as a timeout.
                if ((connection == null) && (_properties._maxWait != ConnectionProperties.IMMEDIATE_TIMEOUT))
                    _totalAllocationTimeouts++;

                // Throw an exception if the connection request could not be
                // completed
                if (connection == null) {
                    _totalAllocationFailures++;
                    throw PackageHelper.logException(getClass().getName(), "allocateConnection",
                            new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object[] {
                                info
                            }));
                } else {
                    // A reused connection may still carry another request's batch size, so the
                    // requested value is copied onto the pooled connection's info.
                    connection.getConnectionInfo().setLoidBatchSize(info.getLoidBatchSize());
                }
                // This is reached only on success, so the average wait in getConnectionStatistics
                // is taken over successful allocations.
                _totalAllocations++;
            }

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "allocateConnection", connection);

            return connection;
        }

        /**
         * Release a connection back to the pool.
         * 
         * @param connection The connection
         */
        public void releaseConnection(Connection connection) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(),
                        "releaseConnection(Connection)", connection);

            synchronized (_availableConnections) {
                // Add the connection to list of available connections.
                // A connection that has already been closed (via
                // invalidateConnection(Connection) or close()) is no
                // longer opened and is not added back to the pool.
                if (_openedConnections.contains(connection)) {
                    
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available",
                                new Object[] {
                                        new Integer(_openedConnections.size()),
                                        new Integer(_availableConnections.size())
                                });

                    // New and released connections always go to the front, so the available list
                    // runs from most to least recently released. The eviction code and
                    // shrinkToCorePoolSize rely on this by taking from the end.
                    _availableConnections.add(0, connection);

                    // Signal any waiting threads that a connection is
                    // available
                    if (!_requestQueue.isEmpty()) {
                        // A release hands the connection over by interrupting the oldest waiter,
                        // which wakes from wait() through InterruptedException and loops to take
                        // it. Shrinking is skipped in this case so that connection stays available
                        // for the waiter.
                        Thread thread = (Thread) _requestQueue.removeFirst();
                        thread.interrupt();
                    } else {
                        shrinkToCorePoolSize();
                    }
                } else {
                    if (LOGGING)
                        LOGGER.log(Level.WARNING,
                                "Cannot release connection [{0}], not in pool for [{1}]",
                                new Object[] {
                                        connection, _name
                                });
                }
            }

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "releaseConnection(Connection)");
        }

        /**
         * Tell the pool that a connection is now invalid. This should be
         * done after a fatal exception. The connection will be closed.
         * 
         * @param connection The connection
         */
        public void invalidateConnection(Connection connection) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(),
                        "invalidateConnection(Connection)", connection);

            if (LOGGING)
                LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available",
                        new Object[] {
                                new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size())
                        });

            // Remove from list of opened and available connections
            synchronized (_availableConnections) {
                // The connection is dropped from both collections before close, so the pool's
                // counts stay consistent even when close throws. Close errors are only logged.
                _openedConnections.remove(connection);
                _availableConnections.remove(connection);

                // Close the connection
                try {
                    connection.close();
                } catch (DatastoreException e) {
                    if (LOGGING)
                        LOGGER.log(Level.SEVERE,
                                "Exception closing invalidated connection on datastore [{0}]: [{1}]",
                                new Object[] {
                                        _name, e.getMessage()
                                });
                }
                _totalInvalidatedConnections++;
            }

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "invalidateConnection(Connection)");
        }

        /**
         * Create and open a new connection for the given connection
         * information.
         * 
         * @param info the connection information
         * @param ignore if true the pool size limit is ignored and the
         *            connection is not added to the pool
         * @return the connection, or null if the pool is full
         */
        private Connection createConnection(ConnectionInfo info, boolean ignore) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "createConnection(ConnectionInfo)");

            Connection connection = null;

            synchronized (_availableConnections) {
                // Create a new connection if there is space in the pool for
                // another active connection
                if ((_openedConnections.size() < _properties._maxActive) || ignore == true) {
                    int retryCount = 0;

                    // Create new connections until one is available or
                    // the retry count has been reached
                    while (connection == null) {
                        try {
                            // The connection keeps the result of info.cloneMe() rather than the
                            // caller's object.
                            connection = new Connection((ConnectionInfo) info.cloneMe(),
                                    PooledConnectionFactory.this, this);

                            connection.open(_properties._connectTimeout,
                                    _properties._networkTimeout); // throws

                            if (LOGGING)
                                LOGGER.log(Level.FINEST,
                                        "Connection [{0}] created for [{1}]",
                                        new Object[] {
                                                connection, info
                                        });

                            // Only connections that opened successfully are counted as opened.
                            if (ignore == false) {
                                _openedConnections.add(connection);
                            }
                        } catch (DatastoreException e) {
                            // Retry the creation until the retry count
                            // has been reached
                            if (retryCount < _properties._connectRetryCount) {
                                if (LOGGING)
                                    LOGGER.log(Level.SEVERE,
                                            "Exception opening connection on datastore [{0}], attempt [{1}]: [{2}]",
                                            new Object[] {
                                                    info, new Integer(retryCount), e.getMessage()
                                            });

                                connection = null;
                                retryCount++;
                                _totalConnectionRetries++;

                                try {
                                    // An interrupt cuts the sleep short, and the next attempt
                                    // starts at once.
                                    Thread.sleep(_properties._connectRetryWait);
                                } catch (InterruptedException ignoreException) {
                                    // Well it is not nice to swallow
                                    // exceptions but
                                    // we don't really care if this the case
                                }
                            }
                            // Retries exhausted, give up
                            else {
                                _totalConnectionFailures++;
                                throw e;
                            }
                        }
                    }
                }
            }

            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(),
                        "createConnection(ConnectionInfo)", connection);

            return connection;
        }

        /**
         * Close all idle connections
         */
        public void closeIdleConnections() {
            synchronized (_availableConnections) {
                // The snapshot is needed because invalidateConnection removes from the list. Every
                // available connection is closed, whatever its idle time.
                Connection[] idleCons = (Connection[]) _availableConnections
                        .toArray(new Connection[_availableConnections.size()]);
                for (int i = 0; i < idleCons.length; i++)
                    invalidateConnection(idleCons[i]);
            }
        }

        private void shrinkToCorePoolSize() {
            // When the core size is not below maxActive, no connection is ever closed for being
            // idle.
            if (_properties.getCorePoolSize() < _properties.getMaxActive()) {
                synchronized (_availableConnections) {
                    // The loop works on a snapshot because invalidateConnection removes each
                    // connection from the list.
                    Connection[] availCons = (Connection[]) _availableConnections
                            .toArray(new Connection[_availableConnections.size()]);
                    // For example, with an idleTimeout of 60000 and a current time of 1000000,
                    // bestBefore is 940000, and only connections last used before that time are
                    // closed.
                    long bestBefore = System.currentTimeMillis() - _properties.idleTimeout;
                    // This walks from the least recently released connection towards the newest.
                    // It stops at the first connection used at or after bestBefore, or once the
                    // opened count reaches the core size, so newer connections are never closed
                    // ahead of older ones.
                    for (int i = availCons.length - 1; 
                        !((i < 0)
                                || (_openedConnections.size() <= _properties.getCorePoolSize())
                                || (availCons[i].getLastUsedTimestamp() >= bestBefore)); i--) {
                        invalidateConnection(availCons[i]);
                    }
                }
            }
        }
    }

}
