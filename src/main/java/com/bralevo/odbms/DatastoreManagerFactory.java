package com.bralevo.odbms;

import com.bralevo.core.jdo.Database;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is the factory for getting DatastoreManager instances for managing the
 * 1st phase of storing/retrieving objects to/from the datastore. Each instance of this
 * class owns a pool of Connections. The connections are configured using
 * a ConnectionInfo which specifies the server, database name, user name,
 * password.<BR><BR>
 * CREATING / USING
 * <ul>
 * <li>to create an instance use new DatastoreManagerFactory(ConnectionInfo, ConnectionProperties)</li>
 * <li>to create and allocate DatastoreManager's to this factory use
 * getDatastoreManager()</li>
 * <li>the same factory can create many DatastoreManager's. The datastore usually
 * limits the number of connections but the DatastoreManagerFactory and the
 * connection factory do not.</li>
 * </ul><BR>
 * CLOSING
 * <ul>
 * <li>to close an instance use close()</li>
 * <li>this will close any DatastoreManager's currently allocated by this
 * factory and the connections...</li>
 * </ul>
 */
public final class DatastoreManagerFactory {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreManagerFactory.class.getName();

    /**
     * The DatastoreManagers allocated by this factory.
     */
    final Set _allocated = new HashSet();

    /**
     * Statistics for tuning etc.
     */
    final NetStatistics _statistics;
    /**
     * The schema repository
     */
    final SchemaRepository _repository;

    /**
     * This is the connection factory for the pool of connections for this DatastoreManagerFactory.
     */
    final PooledConnectionFactory _connectionFactory;

    /*
     * list of connection info objects. First item in the list is the
     * connectionInfo passed into the constructor.
     */
    final List _connections = new ArrayList();

    /**
     * holds a DatastoreInfo instance for each opend database
     */
    final HashMap url2DatastoreInfo = new HashMap();

    /**
     * Filled in the same order as _connections, one entry per constructor or connect() call; the
     * primary datastore's info is always first.
     */
    final List datastoreInfos = new ArrayList();

    /**
     * Whether or not this factory is closed
     */
    boolean _isClosed;

    /**
     * Whether or not this factory is frozen. Once there is a DatastoreManager
     * created no more databases can be opend.
     */
    boolean _isFrozen;

    /**
     * Thread pool executor, null unless a thread pool size is configured
     */
    final ExecutorService executor;

	/**
	* The executor handed to the connection factory, null unless a thread pool size is configured
	*/

	final ExecutorService ftsExecutor;


 	/**
     * Create factory with given connection info to connect to the primary 
     * datastore.
     *
     */
    public DatastoreManagerFactory(ConnectionInfo cinfo, ConnectionProperties properties) {
        if (LOGGING) LOGGER.entering(LOGNAME, "DatastoreManagerFactory", cinfo);
        if (LOGGING) LOGGER.log(Level.INFO, "Connection info for primary datastore is [{0}]",
                cinfo);
		// Runs first, before any connection is opened. A partition error makes the constructor throw.
		checkNetworkPartitionError(cinfo, properties);
        _connections.add(cinfo);
		// Pools exist only for a thread pool size of 1 or more. Core size 0 means threads start on
		// demand and idle ones end after 10000 seconds. With a SynchronousQueue nothing is queued,
		// so a task submitted while all threads are busy is rejected by the default policy.
		if (properties != null && properties.getThreadPoolSize() >= 1) {
			this.executor = new ThreadPoolExecutor(
					0,
					properties.getThreadPoolSize(),
					10000,
					TimeUnit.SECONDS,
					new SynchronousQueue(),
					new DaemonThreadFactory());
			// A second pool of the same size, handed only to the connection factory, so its tasks
			// never take threads from executor.
			ftsExecutor = new ThreadPoolExecutor(
					0,
                    properties.getThreadPoolSize(),
					10000,
					TimeUnit.SECONDS,
					new SynchronousQueue(),
					new DaemonThreadFactory());
		} else {
			executor = null;
			ftsExecutor = null;
		}

		_connectionFactory = new PooledConnectionFactory(ftsExecutor);
        _repository = new SchemaRepository();
        DatastoreInfo di = _connectionFactory.configure(cinfo, properties);
        // The primary datastore always has connection index 0; connect() gives later ones 1, 2 and
        // so on.
        cinfo.setConnectionIndex(0);
        di.setConnectionIndex(0);
        url2DatastoreInfo.put(di.getDatabase(), di);
        // The null key maps to the primary, so getDatastoreInfoForDatabase(null) returns it.
        // connect() never writes this key.
        url2DatastoreInfo.put(null, di);
        datastoreInfos.add(di);
        _repository.allocateModel(di);
        // Read once, at construction; the property's value is only logged, and its presence alone
        // turns statistics on.
        if (System.getProperty("bralevo.statistics") != null) {
            _statistics = new NetStatistics(this.toString());
            if (LOGGING) LOGGER.log(Level.INFO, "Statistics enabled for [{0}]",
                    System.getProperty("bralevo.statistics"));
        } else {
            _statistics = null;
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "DatastoreManagerFactory");
    }

	/**
	 * Daemon threads, so idle pool threads never keep the JVM alive.
	 */
	private static class DaemonThreadFactory implements ThreadFactory {
		private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * Connect to a further datastore. Not allowed once the factory is closed
	 * or a DatastoreManager has been created.
	 *
	 * @throws DatastoreException if any problem occurs
	 */
	public synchronized void connect(ConnectionInfo cinfo, ConnectionProperties properties) {
        if (LOGGING) LOGGER.entering(LOGNAME, "connect", cinfo);
		if (_isClosed) throw PackageHelper.logException(LOGNAME, "connect",
				new DatastoreException("ALREADY_CLOSED"));
		// Once getDatastoreManager() has been called, the set of datastores is fixed.
		if (_isFrozen) throw new DatastoreException("FACTORY_FROZEN");

		// The pair is checked, and the datastore configured, before anything is registered, so a
		// refused connect adds no datastore.
		checkNetworkPartitionError(cinfo, properties);
		DatastoreInfo di = _connectionFactory.configure(cinfo, properties);
		_connections.add(cinfo);
        // The index is this entry's position in _connections, for example 1 for the first call
        // after the constructor.
        cinfo.setConnectionIndex(_connections.size() -1);
        di.setConnectionIndex(cinfo.getConnectionIndex());
        url2DatastoreInfo.put(di.getDatabase(), di);
        datastoreInfos.add(di);
        _repository.allocateModel(di);

        if (LOGGING) LOGGER.exiting(LOGNAME, "connect");
    }

    /**
     * Close this factory and anything it has allocated.
     */
    public synchronized void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close");
        // A second close() does nothing but log. Managers are closed before the connection
        // factory.
        if (!_isClosed) {
            for (Iterator iter = _allocated.iterator(); iter.hasNext(); ) {
                DatastoreManager dm = (DatastoreManager) iter.next();
                dm.close();
            }
            _allocated.clear();
            if (_connectionFactory != null) _connectionFactory.close();
            if (executor != null) executor.shutdown();
            if (ftsExecutor != null) ftsExecutor.shutdown();
            _isClosed = true;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * Get a new DatastoreManager.
     */
    public synchronized DatastoreManager getDatastoreManager() {
        if (LOGGING) LOGGER.entering(LOGNAME, "getDatastoreManager");
        if (_isClosed) throw new DatastoreException("ALREADY_CLOSED");
        // From here on connect() fails with FACTORY_FROZEN.
        _isFrozen = true;
        DatastoreManager dm = new DatastoreManagerImp(this);
        if (LOGGING) LOGGER.exiting(LOGNAME, "getDatastoreManager");
        return dm;
    }

    /**
     * sessionName is not used; this behaves exactly like getDatastoreManager().
     */
    public synchronized DatastoreManager getDatastoreManager(String sessionName) {
        if (LOGGING) LOGGER.entering(LOGNAME, "getDatastoreManager");
        if (_isClosed) throw new DatastoreException("ALREADY_CLOSED");
        _isFrozen = true;
        DatastoreManager dm = new DatastoreManagerImp(this);
        if (LOGGING) LOGGER.exiting(LOGNAME, "getDatastoreManager");
        return dm;
    }

    /**
     * Fetch per connection statistics.
     */
    public ConnectionStatistics[] getConnectionStatistics() {
        return _connectionFactory.getConnectionStatistics();
    }


    /**
     * Add metrics for this factory for cinfo to list.
     */
    public void addMetrics(List list, ConnectionInfo cinfo, boolean usePrefix) {
        _connectionFactory.addMetrics(list, cinfo, usePrefix);
    }

    /**
     * Sample activity metrics for cinfo into buf starting at position pos.
     */
    public void sampleMetrics(int[][] buf, int pos, ConnectionInfo cinfo) {
        _connectionFactory.sampleMetrics(buf, pos, cinfo);
    }

    /**
     * A null url gives the primary datastore. A url that was never opened throws
     * DatastoreException rather than returning null.
     */
    public DatastoreInfo getDatastoreInfoForDatabase(Database url) {
        if (  url == null ) {
            return (DatastoreInfo) url2DatastoreInfo.get(null);
        }
        DatastoreInfo di = (DatastoreInfo) url2DatastoreInfo.get(url);
        if (di == null) {
            throw new DatastoreException("can't find opened database for url: "+url);
        }
        return di;
    }

    public DatastoreInfo[] getAllDatastoreInfo() {
        // A new array on each call; a later connect() does not change an array already returned.
        return (DatastoreInfo[]) datastoreInfos.toArray(new DatastoreInfo[datastoreInfos.size()]);
    }

    // -------------------------------------------------------------------
    /* checks whether the primary or secondary datastore of ftsCinfo holds
       any o_repobj objects. Any failure counts as no objects. */

    private static boolean hasRepObjects(ConnectionInfo ftsCinfo, boolean primary) {
        boolean hasRepObjects = false;
        // A throwaway factory with default properties is opened against one side of the pair. The
        // query takes no locks, and its transaction is rolled back.
        ConnectionInfo cinfo = new ConnectionInfo(ftsCinfo.getDatabase(primary), ftsCinfo.getUserName(primary), ftsCinfo.getPassword(primary));
        DatastoreManagerFactory dmf = null;
        DatastoreManager dm = null;
        try {
            dmf = new DatastoreManagerFactory(cinfo, null);
            dm = dmf.getDatastoreManager();
            dm.beginTransaction();
            DatastoreQuery qry = new DatastoreQuery("o_repobj");
            Object [] loids = dm.executeQuery(qry, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
            hasRepObjects =  loids.length > 0;
            dm.rollbackTransaction();
            dm.close();
            dmf.close();
        } catch (Exception e) {
            // drop exception
        } finally {
            // Also reached after a failure part way through, so a manager or factory opened before
            // the failure still gets closed.
            if ( dm != null ) {
                if (dm.isTransactionActive()) {
                    dm.rollbackTransaction();
                }
                dm.close();
            }
            if ( dmf != null ) {
                dmf.close();
            }
        }
        return hasRepObjects;
    }

	// both FTS datastores holding replication objects means a network partition
	private static void checkNetworkPartitionError(ConnectionInfo cinfo,
			ConnectionProperties conProps) {
		// Only FTS connections are checked. The secondary is queried only when the primary holds
		// objects.
		if (cinfo.isFTS() && hasRepObjects(cinfo, true) && hasRepObjects(cinfo, false)) {
			throw new DatastoreException("Network Partition Error on " + cinfo);
		}
	}
}
