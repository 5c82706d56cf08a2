/*
 * Runs a user session over the factory's datastores. Each operation picks the target datastore
 * (the given DatastoreInfo or the object's, the primary one when null), takes that datastore's
 * pooled connection through connection(), builds a request on the connection's first socket
 * channel and runs it, then copies the reply into the caller's objects. Transaction state is a
 * single flag: begin opens the primary connection, and commit or rollback end the transaction on
 * every connection opened so far. After close, connection() throws, so every call that needs a
 * connection fails; the inner Editor sends its schema requests over the same connections.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.IndexDescriptionImpl;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_OBJ_GREAD;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_OBJ_LOCK;
import com.bralevo.odbms.net.RPC_QRY_EXTENT;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_FNDCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.IOException;

/**
 * A DatastoreManager of a DatastoreManagerFactory. It takes a connection to each datastore from
 * the factory's pool when it first needs one, and gives them back on close.
 */
final class DatastoreManagerImp implements DatastoreManager {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreManagerImp.class.getName();

    /**
     * The size of the buffer for the chunks of a group write.
     */
    static final int WRITE_BUFFER_SIZE = 16 * 1024;

    /**
     * Supplies the pool, the statistics and two parallel lists, ConnectionInfos and
     * DatastoreInfos; position i in both lists matches slot i of _connections and _generators.
     */
    private final DatastoreManagerFactory _factory;
    /**
     * The connection and LOID generator of each datastore, by its connection index.
     */
    private final Connection[] _connections;
    /**
     * Each generator is made on the first getNewLoid for its datastore and kept for the manager's
     * lifetime.
     */
    private final LoidGenerator[] _generators;
    private final SchemaEditor _schemaEditor = new Editor();
    private boolean _transactionActive;
    private boolean _closed;

    /**
     * Both arrays are sized by the factory's connection count at this moment, so a datastore index
     * at or past that count makes connection() fail with an index error.
     */
    DatastoreManagerImp(DatastoreManagerFactory factory) {
        _factory = factory;
        _connections = new Connection[factory._connections.size()];
        _generators = new LoidGenerator[_connections.length];
        factory._allocated.add(this);
    }

    /**
     * The connection to the datastore, null for the primary one.
     */
    private Connection connection(DatastoreInfo info) {
        if (_closed) throw new DatastoreException("ALREADY_CLOSED");
        // The info's connection index must have been set: the default of -1 is not a valid slot.
        int i = info == null ? 0 : info.getConnectionIndex();
        if (_connections[i] == null) {
            // The connection is taken from the pool on first use and resumed with the shared
            // statistics before any request runs on it.
            _connections[i] = _factory._connectionFactory.allocateConnection((ConnectionInfo) _factory._connections.get(i));
            _connections[i].resume(_factory._statistics);
        }
        return _connections[i];
    }

    /**
     * The datastore of an object; a group of objects is taken to be in the datastore of its first.
     */
    private DatastoreInfo datastore(DatastoreObject obj) {
        return obj.getDatastoreInfo() != null ? obj.getDatastoreInfo() : getPrimaryDatastoreInfo();
    }

    /**
     * Commits or rolls back the transaction on every connection this manager holds.
     */
    private void endTransaction(boolean commit) {
        // Cleared before the connections are ended, so even if one of them throws, the manager no
        // longer reports an active transaction.
        _transactionActive = false;
        for (int i = 0; i < _connections.length; i++) {
            if (_connections[i] != null) {
                // Only connections opened so far take part; each gets the DatastoreInfo at its own
                // position.
                _connections[i].endTransaction(commit, this, (DatastoreInfo) _factory.datastoreInfos.get(i),
                        _factory._statistics);
            }
        }
    }

    /**
     * A failed rollback is logged only: the server drops an uncommitted transaction with its
     * session. A connection whose channel failed is invalidated, the others go back to the pool.
     */
    public void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close");
        if (!_closed) {
            try {
                // The rollback error is caught so the loop below still hands every connection
                // back.
                if (_transactionActive) rollbackTransaction();
            } catch (DatastoreException e) {
                if (LOGGING) LOGGER.log(Level.WARNING, "Rollback on close failed: [{0}]", e.getMessage());
            }
            for (int i = 0; i < _connections.length; i++) {
                // Whether channel 0 is still open decides between giving the connection back and
                // invalidating it.
                if (_connections[i] != null && _connections[i].getSocketChannel(0).isOpen()) {
                    _factory._connectionFactory.releaseConnection(_connections[i]);
                } else if (_connections[i] != null) {
                    _factory._connectionFactory.invalidateConnection(_connections[i]);
                }
                _connections[i] = null;
            }
            _closed = true;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "close");
    }

    public void beginTransaction() {
        if (_transactionActive) throw new DatastoreException("TRANSACTION_ACTIVE");
        // Opening the primary connection here means it takes part in endTransaction even when the
        // transaction does nothing else.
        connection(null);
        _transactionActive = true;
    }

    public void commitTransaction() {
        endTransaction(true);
    }

    public void rollbackTransaction() {
        endTransaction(false);
    }

    public boolean isTransactionActive() {
        return _transactionActive;
    }

    public Object[] executeQuery(DatastoreQuery query, DataStoreLockMode classLock, DataStoreLockMode instanceLock,
            int options) {
        Connection c = connection(query.getDatastores());
        // Lock modes are sent as enum ordinals, so reordering DataStoreLockMode changes the codes
        // that are sent.
        RPC_QRY_EXTENT rpc = new RPC_QRY_EXTENT(c.getSocketChannel(0), query.getClassName(), query.isSubClasses(),
                classLock.ordinal(), instanceLock.ordinal(), options, _factory._statistics);
        c.execute(rpc);
        // Each raw value is wrapped; for example the value with 2 in the high 16 bits and 5 in the
        // low bits prints as "2.5".
        long[] loids = rpc.getLoids();
        Object[] result = new Object[loids.length];
        for (int i = 0; i < loids.length; i++) {
            result[i] = new DatastoreLoid(loids[i]);
        }
        return result;
    }

    public long getNewLoid(DatastoreInfo info) {
        Connection c = connection(info);
        // The same slot rule as connection(): null means 0.
        int i = info == null ? 0 : info.getConnectionIndex();
        if (_generators[i] == null) {
            _generators[i] = new LoidGenerator(c.getConnectionInfo().getLoidBatchSize());
        }
        try {
            // The generator is handed the connection and can throw IOException, which is rethrown
            // as CONNECTION_FAILED naming the connection info.
            return _generators[i].next(c, _factory._statistics);
        } catch (IOException e) {
            throw new DatastoreException("CONNECTION_FAILED", new Object[]{c.getConnectionInfo(), e.getMessage()});
        }
    }

    public DatastoreInfo getPrimaryDatastoreInfo() {
        return (DatastoreInfo) _factory.datastoreInfos.get(0);
    }

    public GroupOperationResult groupReadObjects(DatastoreObject[] objs, DataStoreLockMode lock, short options) {
        // An empty group needs no connection and counts as all found.
        if (objs.length == 0) return null;
        // The whole group goes to the first object's datastore.
        DatastoreInfo info = datastore(objs[0]);
        Connection c = connection(info);
        long[] loids = new long[objs.length];
        for (int i = 0; i < objs.length; i++) {
            loids[i] = objs[i].getLOID();
        }
        RPC_OBJ_GREAD rpc = new RPC_OBJ_GREAD(c.getSocketChannel(0), loids, lock.ordinal(), options,
                _factory._statistics);
        c.execute(rpc);
        long[] found = rpc.getLoids();
        // The reply's LOIDs are matched in request order, and j moves only on a match. With
        // requested a, b, c and found a, c: a matches (j becomes 1), b is not c and is skipped, c
        // matches.
        for (int i = 0, j = 0; i < objs.length && j < found.length; i++) {
            if (objs[i].getLOID() == found[j]) {
                objs[i].setDatastoreInfo(info);
                objs[i].setData(rpc.getClassLoids()[j], rpc.getTimestamps()[j], rpc.getData()[j]);
                // Only found objects get the datastore, data and lock; missing ones keep their
                // previous state.
                objs[i].setLockMode(lock);
                j++;
            }
        }
        long[] notFound = rpc.getObjectsNotFoundLoids();
        // The result carries the found and missing LOIDs, and no index violations.
        return notFound.length == 0 ? null : new GroupOperationResult(found, notFound, null);
    }

    public GroupOperationResult groupWriteObjects(DatastoreObject[] objs, short options) {
        if (objs.length == 0) return null;
        Connection c = connection(datastore(objs[0]));
        RPC_OBJ_GWRITE rpc = new RPC_OBJ_GWRITE(c.getSocketChannel(0));
        rpc.initialize(objs, RPC_OBJ_GWRITE.WRITE_OPERATION, (short) DataStoreLockMode.WLOCK.ordinal(), options,
                WRITE_BUFFER_SIZE, _factory._statistics);
        // a pair logs copies, as the objects stand now
        DatastoreObject[] copies = new DatastoreObject[c.isPair() ? objs.length : 0];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = objs[i].copy();
        }
        // The request travels with its type and arguments; for a connection that is not a pair the
        // copy array is empty.
        c.execute(rpc, RPC_OBJ_GWRITE.TYPE, new Object[]{copies, new Short(RPC_OBJ_GWRITE.WRITE_OPERATION),
                new Short((short) DataStoreLockMode.WLOCK.ordinal()), new Short(options), new Integer(WRITE_BUFFER_SIZE)});
        long[] loids = new long[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // Every object in the group is marked not new and write-locked, including any the
            // server reported missing or failed.
            objs[i].setIsNew(false);
            objs[i].setLockMode(DataStoreLockMode.WLOCK);
            loids[i] = objs[i].getLOID();
        }
        if (rpc.getFailedObjects() == null && rpc.getObjectsNotFoundLoids() == null) return null;
        // The first array holds the LOIDs of the whole group, not only of those that were written.
        return new GroupOperationResult(loids, rpc.getObjectsNotFoundLoids(), rpc.getUniqueIndexViolations());
    }

    public boolean readObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
        // A null result means either that the object was found or that the group was empty; here
        // the group always has one object, so true means found.
        return groupReadObjects(new DatastoreObject[]{obj}, lock, options) == null;
    }

    public void lockObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
        Connection c = connection(datastore(obj));
        c.execute(new RPC_OBJ_LOCK(c.getSocketChannel(0), obj.getLOID(), lock.ordinal(), options, _factory._statistics));
        // The lock mode is recorded only after the request returns; a refused lock throws first
        // and leaves the previous mode.
        obj.setLockMode(lock);
    }

    public SchemaEditor getSchemaEditor() {
        return _schemaEditor;
    }

    /**
     * The schema editor of this manager, which sends its class requests on the manager's
     * connections.
     */
    private final class Editor extends SchemaEditor {

        Editor() {
            super(DatastoreManagerImp.this);
        }

        /**
         * Runs on the connection of the given datastore, so the class is looked up there only.
         */
        protected long findClassLoid(String className, DatastoreInfo info) {
            Connection c = connection(info);
            RPC_SCH_FNDCLS rpc = new RPC_SCH_FNDCLS(c.getSocketChannel(0), className, _factory._statistics);
            c.execute(rpc);
            return rpc.getLOID();
        }

        protected void insertClass(String className, long classLoid, DatastoreInfo info) {
            Connection c = connection(info);
            c.execute(new RPC_SCH_INSCLS(c.getSocketChannel(0), className, classLoid, _factory._statistics), RPC_SCH_INSCLS.TYPE,
                    new Object[]{className, new Long(classLoid)});
        }

        protected void createIndex(String fieldName, long fieldLoid, long classLoid, int indexMask, DatastoreInfo info) {
            Connection c = connection(info);
            IndexDescriptionImpl index = new IndexDescriptionImpl();
            index.setIndexedClassLoid(classLoid);
            index.setIndexMask(indexMask);
            index.addFieldDescription(fieldName, fieldLoid);
            // The index description goes along as an argument under RPC_CREATE_INDEX.TYPE, next to
            // the RPC_SCH_CRTIDX request that carries the same field, class and mask.
            c.execute(new RPC_SCH_CRTIDX(c.getSocketChannel(0), fieldName, classLoid, indexMask, _factory._statistics),
                    RPC_CREATE_INDEX.TYPE, new Object[]{index, Boolean.FALSE});
        }
    }
}
