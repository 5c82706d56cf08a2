package com.bralevo.odbms;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.query.DatastoreQuery;

/**
 * A user session on the datastores of a DatastoreManagerFactory: transactions, queries, and the
 * reading, writing and locking of datastore objects. An object belongs to the datastore its
 * DatastoreInfo names, the primary one when it names none.
 */
public interface DatastoreManager {

    /**
     * Rolls back an active transaction and gives the connections back to the pool. A second
     * close does nothing.
     */
    void close();

    void beginTransaction();

    /**
     * Makes the transaction's writes visible to others and releases its locks.
     */
    void commitTransaction();

    /**
     * Drops the transaction's writes and releases its locks.
     */
    void rollbackTransaction();

    boolean isTransactionActive();

    /**
     * The LOIDs of the query's class extent, as DatastoreLoids; never null.
     */
    Object[] executeQuery(DatastoreQuery query, DataStoreLockMode classLock, DataStoreLockMode instanceLock,
            int options);

    /**
     * A new LOID of the datastore.
     */
    long getNewLoid(DatastoreInfo info);

    DatastoreInfo getPrimaryDatastoreInfo();

    /**
     * Reads the objects, taking the lock on each.
     *
     * @return null when every object was found, else a result whose objectsNotFound lists the
     *         LOIDs of the missing ones
     */
    GroupOperationResult groupReadObjects(DatastoreObject[] objs, DataStoreLockMode lock, short options);

    /**
     * Writes the objects, taking a write lock on each; options are those of RPC_OBJ_GWRITE.
     *
     * @return null when every object was written, else a result whose objectsNotFound lists the
     *         objects to overwrite that don't exist
     */
    GroupOperationResult groupWriteObjects(DatastoreObject[] objs, short options);

    /**
     * @return false if the object doesn't exist
     */
    boolean readObject(DatastoreObject obj, DataStoreLockMode lock, short options);

    /**
     * @throws DatastoreException if the lock is refused
     */
    void lockObject(DatastoreObject obj, DataStoreLockMode lock, short options);

    /**
     * The editor of the schema of the session's datastores.
     */
    SchemaEditor getSchemaEditor();
}
