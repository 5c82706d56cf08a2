/*
 * Keeps one ConnectionPool per connection name, and each pool holds at most one open Connection
 * that every allocation for that name reuses. configure must be called for a name first: it
 * creates the pool or replaces its properties, then opens the connection to obtain the
 * DatastoreInfo. Until then, allocateConnection and getDatastoreInfo throw
 * CANT_ALLOCATE_CONNECTION. Pool state is changed under the factory's monitor. close empties the
 * map, after which a name must be configured again before use.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Default connection factory which creates connections on demand.
 */
final class DefaultConnectionFactory implements ConnectionFactory {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger() ;
    private static final String LOGNAME = DefaultConnectionFactory.class.getName();

    /**
     * This is a map of connection name to a ConnectionPool.
     */
    private final Map _pools = new HashMap();


    /**
     * Create a factory without any pools.
     *
     */
    public DefaultConnectionFactory() {
        if (LOGGING) LOGGER.entering(LOGNAME, "DefaultConnectionFactory");
        if (LOGGING) LOGGER.exiting(LOGNAME, "DefaultConnectionFactory");
    }

    /**
     * The map lookup and pool creation run in one synchronized block, so two calls for the same
     * name end up with one pool and one connection. A second configure for an existing name keeps
     * the pool and its connection and only swaps the properties, which then apply to the next
     * connection it opens.
     */
    public DatastoreInfo configure(ConnectionInfo cinfo, ConnectionProperties properties) {
        if ( LOGGING ) LOGGER.entering(LOGNAME, "configure", cinfo);
        DatastoreInfo dinfo = null;
        synchronized ( this ) {
            ConnectionPool pool =
                    (ConnectionPool) _pools.get(cinfo.getName());
            if ( pool == null ) {
                pool = new ConnectionPool(properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties);
                _pools.put(cinfo.getName(), pool);
            } else {
                pool._properties = properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties;
            }
            // Opens the connection now if the pool has none, so configure fails with the connect
            // error instead of returning without a DatastoreInfo.
            dinfo = pool.getDatastoreInfo(cinfo);
        }
        if ( LOGGING ) LOGGER.exiting(LOGNAME, "configure", dinfo);
        return dinfo;
    }

    public synchronized DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
        if ( LOGGING ) LOGGER.entering(LOGNAME, "getDatastoreInfo", cinfo);
        ConnectionPool pool =
                (ConnectionPool) _pools.get(cinfo.getName());
        if ( pool == null ) {
            throw PackageHelper.logException(LOGNAME, "getDatastoreInfo", new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object [] {cinfo.toString()}));
        }
        // Unlike configure, this never creates a pool; it can still open a new connection if the
        // pool's connection was invalidated or made for a different ConnectionInfo.
        DatastoreInfo dinfo = pool.allocateConnection(cinfo).getDatastoreInfo();
        if ( LOGGING ) LOGGER.exiting(LOGNAME, "getDatastoreInfo", dinfo);
        return dinfo;
    }

    /**
     * Close the DefaultConnectionFactory. Once this method is called
     * all of its methods must not be called.
     */
    public synchronized void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close");
        // Each pool is closed before the map is cleared; a pool whose close logs an error does not
        // stop the others from closing.
        for (Iterator iter = _pools.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            ConnectionPool pool = (ConnectionPool) entry.getValue();
            pool.close();
        }
        _pools.clear();
        if (LOGGING) LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * Close the pool for info and remove it.
     */
    public synchronized void close(ConnectionInfo info, boolean onlyIdleConnections) {
        if ( LOGGING ) LOGGER.entering(LOGNAME, "close", info);
        // A pool has only one connection, which may be in use, so closing only the idle ones is
        // refused outright rather than guessed at.
        if ( onlyIdleConnections ) {
            throw new DatastoreException("internal error: onlyIdleConnections parameter not supported by DefaultConnectionFactory");
        }
        // An unknown name is ignored. Removing the pool means a later allocate for this name
        // throws until configure is called again.
        ConnectionPool pool = (ConnectionPool) _pools.get(info.getName());
        if ( pool != null ) {
            _pools.remove(info.getName());
            pool.close();
        }
        if ( LOGGING ) LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * Allocate a connection for info.
     */
    public synchronized Connection allocateConnection(ConnectionInfo info) {
        if ( LOGGING ) LOGGER.entering(LOGNAME, "allocateConnection", info);
        Connection connection = null;
        ConnectionPool pool =
                (ConnectionPool) _pools.get(info.getName());
        if ( pool == null ) {
            throw PackageHelper.logException(LOGNAME, "allocateConnection", new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object [] {info.toString()}));
        }
        // Allocation is delegated to the pool, which reuses, replaces or opens its single
        // connection.
        connection = pool.allocateConnection(info);
        if ( LOGGING ) LOGGER.exiting(LOGNAME, "allocateConnection", connection);
        return connection;
    }

    /**
     * Release an invalidated connection which should not be used again.
     */
    public synchronized void invalidateConnection(Connection connection) {
        if ( LOGGING ) LOGGER.entering(LOGNAME, "invalidateConnection", connection);
        ConnectionPool pool =
                (ConnectionPool) _pools.get(connection.getConnectionInfo().getName());
        // The pool is found by the name of the passed connection's ConnectionInfo.
        if ( pool != null && pool._connection != null ) {
            // Closes the pool's single connection, whichever Connection was passed in; the next
            // allocate opens a new one. A pool whose connection is already gone is left as it is.
            pool.invalidateConnection();
        }
        if ( LOGGING ) LOGGER.exiting(LOGNAME, "invalidateConnection");
    }

    /**
     * Release a connection previously allocated by allocateConnection().
     * The pool keeps the connection, so nothing is done here.
     */
    public void releaseConnection(Connection connection) {
        // Only logs entry and exit; no pool state is touched.
        if ( LOGGING ) LOGGER.entering(LOGNAME, "releaseConnection", connection);
        if ( LOGGING ) LOGGER.exiting(LOGNAME, "releaseConnection");
    }

    /**
     * Fetch per connection statistics.
     */
    public synchronized ConnectionStatistics[] getConnectionStatistics() {
        // One entry per pool. The array is sized from the map and filled from its iterator inside
        // the same lock, so the two cannot disagree.
        ConnectionStatistics[] result = new ConnectionStatistics[_pools.size()];
        Iterator iter = _pools.entrySet().iterator();
        for (int i = 0; i < result.length; i++) {
            Map.Entry entry = (Map.Entry) iter.next();
            ConnectionPool pool = (ConnectionPool) entry.getValue();
            // A pool with a live connection reports 1 for both of the first two counts and
            // otherwise 0. The failure, invalidation and retry counters are cumulative for the
            // pool's lifetime, and the remaining fields are fixed at zero.
            result[i] = new ConnectionStatistics(
                    (String) entry.getKey(),
                    pool._connection != null ? 1 : 0,
                    pool._connection != null ? 1 : 0,
                    pool._statistics._totalFailures,
                    pool._statistics._totalInvalidated,
                    pool._statistics._totalRetries,
                    0, 0, 0, 0, 0L, 0L
                    );
        }
        return result;
    }

    /**
     * Holds the properties and the single connection for one connection name. Its methods are
     * called from the enclosing factory's synchronized code.
     */
    private final class ConnectionPool extends SchemaVersionHolder {

        ConnectionProperties _properties;
        Connection _connection;
        final Statistics _statistics = new Statistics();

        public ConnectionPool(ConnectionProperties properties) {
            if (LOGGING) LOGGER.entering(this.getClass().getName(), "ConnectionPool", properties);
            _properties = properties;
			// When the properties ask to suppress schema modification detection, the inherited
			// version validation is turned off for this pool.
			if (properties.isSuppressSchemaModificationDetection()) {
				disableVersionValidation();
			}
			if (LOGGING) LOGGER.exiting(this.getClass().getName(), "ConnectionPool");
        }

        public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
            if ( LOGGING ) LOGGER.entering(ConnectionPool.class.getName(), "getDatastoreInfo", cinfo);
            DatastoreInfo dinfo = allocateConnection(cinfo).getDatastoreInfo();
            if ( LOGGING ) LOGGER.exiting(ConnectionPool.class.getName(), "getDatastoreInfo", dinfo);
            return dinfo;
        }

        /**
         * If the existing connection was made for a ConnectionInfo not equal to cinfo, it is
         * closed and replaced. For example, after allocating for info A and then for B under the
         * same name, the pool's invalidated count rises by one and only the connection for B stays
         * open.
         */
        public Connection allocateConnection(ConnectionInfo cinfo) {
            if ( LOGGING ) LOGGER.entering(this.getClass().getName(), "allocateConnection", cinfo);
            if ( _connection == null ) {
                createConnection(cinfo);
            } else {
                if (  ! _connection.getConnectionInfo().equals(cinfo) ) {
                    invalidateConnection();
                    createConnection(cinfo);
                }
            }
            if ( _connection == null ) {
                throw new DatastoreException("CANT_ALLOCATE_CONNECTION", new Object [] {cinfo});
            }
            if ( LOGGING ) LOGGER.exiting(this.getClass().getName(), "allocateConnection", _connection);
            return _connection;
        }

        /**
         * Expects _connection to be non-null. Every caller shown checks this first.
         */
        public void invalidateConnection() {
            if (LOGGING)
                LOGGER.entering(this.getClass().getName(), "invalidateConnection");

            // A close error is only logged. The finally block still drops the reference, so the
            // pool never keeps a half-closed connection.
            try {
                _connection.close();
            } catch (DatastoreException e) {
                if (LOGGING)
                    LOGGER.log(Level.SEVERE, "Exception closing invalidated connection on datastore [{0}]: [{1}]", new Object [] {_connection.getConnectionInfo(), e.getMessage()});
            } finally {
                _connection = null;
            }

            // Counted even when close threw, because the connection is discarded either way.
            _statistics._totalInvalidated++;
            if (LOGGING) LOGGER.exiting(this.getClass().getName(), "invalidateConnection");
        }

        /**
         * Close all connections.
         */
        public void close() {
            if (LOGGING) LOGGER.entering(this.getClass().getName(), "close");

            // Unlike invalidateConnection, this tolerates a missing connection and does not count
            // an invalidation.
            if ( _connection != null ) {
                try {
                    _connection.close();
                } catch (DatastoreException e) {
                    if ( LOGGING ) LOGGER.log(Level.SEVERE, "Exception closing connection on datastore [{0}]: [{1}]", new Object [] {_connection.getConnectionInfo(), e.getMessage()});
                } finally {
                    _connection = null;
                }
            }

            if (LOGGING) LOGGER.exiting(this.getClass().getName(), "close");
        }


        // private

        private void createConnection(ConnectionInfo info) {
            if ( LOGGING ) LOGGER.entering(this.getClass().getName(), "createConnection", info);
            // Makes up to _connectRetryCount + 1 attempts. With a retry count of 2, two failed
            // opens each add a retry and a wait, and a third failure adds one failure and
            // rethrows.
            int retryCount = 0;
            boolean success = false;
            while ( ! success ) {
                try {
                    // The connection gets the result of info.cloneMe() together with this factory
                    // and this pool.
                    Connection connection = new Connection((ConnectionInfo)info.cloneMe(), DefaultConnectionFactory.this, this);
                    connection.open(_properties._connectTimeout, _properties._networkTimeout);
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Connection [{0}] created for [{1}]", new Object [] {connection, info});
                    // _connection is set only after open returns, so a failed attempt leaves the
                    // pool without a connection.
                    _connection = connection;
                    success = true;


                } catch (DatastoreException e) {
                    if ( retryCount < _properties._connectRetryCount ) {
                        if ( LOGGING ) LOGGER.log(Level.SEVERE, "Exception opening connection on datastore [{0}], attempt [{1}]: [{2}]", new Object [] {info, new Integer(retryCount), e.getMessage()});
                        retryCount++;
                        _statistics._totalRetries++;
                        try {
                            // An interrupt during the wait is swallowed: it only shortens the wait
                            // before the next attempt.
                            Thread.sleep(_properties._connectRetryWait);
                        } catch (InterruptedException ignore) {
                        }
                    } else {
                        // Only the final failed attempt counts as a failure, and the last
                        // DatastoreException is rethrown to the caller.
                        _statistics._totalFailures++;
                        throw e;
                    }
                }
            }
            if ( LOGGING ) LOGGER.exiting(this.getClass().getName(), "createConnection");
        }

    }

    /**
     * Per-pool counters that only ever increase, read by getConnectionStatistics and incremented
     * during connect and invalidate.
     */
    static private final class Statistics {
        /**
         * Volatile, so getConnectionStatistics() sees current values.
         */
        volatile int _totalFailures;
        volatile int _totalInvalidated;
        volatile int _totalRetries;
    }


	/**
	 * Always returns null, so this factory supplies no executor to its callers.
	 */
	public ExecutorService getExecutor() {
		return null;
	}

}
