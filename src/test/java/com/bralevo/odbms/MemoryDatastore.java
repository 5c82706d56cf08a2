package com.bralevo.odbms;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.query.DatastoreQuery;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session on a datastore kept in memory, for the tests of the schema model: the objects by
 * LOID, the class names and the indexes created. A session made from another one shares its
 * datastore, with a DatastoreInfo and so a schema model of its own.
 */
public class MemoryDatastore implements DatastoreManager {

    public final DatastoreInfo info = new DatastoreInfo(new DatabaseImp("memory", "localhost", 1), (short) 1);
    /** LOID -> {class LOID, data bytes}. */
    private final Map objects;
    /** Class name -> LOID. */
    public final Map classes;
    /** "field class-LOID mask" of each index created. */
    public final List indexes;
    private final long[] lastLoid;

    public MemoryDatastore() {
        this(new HashMap(), new HashMap(), new ArrayList(), new long[1]);
    }

    public MemoryDatastore(MemoryDatastore other) {
        this(other.objects, other.classes, other.indexes, other.lastLoid);
    }

    private MemoryDatastore(Map objects, Map classes, List indexes, long[] lastLoid) {
        this.objects = objects;
        this.classes = classes;
        this.indexes = indexes;
        this.lastLoid = lastLoid;
        info.setConnectionIndex(0);
    }

    public long getNewLoid(DatastoreInfo i) {
        return 1L << 48 | 100 + ++lastLoid[0];
    }

    public DatastoreInfo getPrimaryDatastoreInfo() {
        return info;
    }

    public GroupOperationResult groupWriteObjects(DatastoreObject[] objs, short options) {
        for (DatastoreObject obj : objs) {
            obj.preWriteCallback();
            if (obj.isDeleted()) {
                objects.remove(obj.getLOID());
            } else {
                byte[] bytes = new byte[obj.getBytes().remaining()];
                obj.getBytes().duplicate().get(bytes);
                objects.put(obj.getLOID(), new Object[]{obj.getClassLoid(), bytes});
            }
        }
        return null;
    }

    public GroupOperationResult groupReadObjects(DatastoreObject[] objs, DataStoreLockMode lock, short options) {
        List missing = new ArrayList();
        for (DatastoreObject obj : objs) {
            Object[] stored = (Object[]) objects.get(obj.getLOID());
            if (stored == null) {
                missing.add(obj.getLOID());
            } else {
                obj.setDatastoreInfo(info);
                obj.setData((Long) stored[0], 1, ByteBuffer.wrap(((byte[]) stored[1]).clone()));
            }
        }
        return missing.isEmpty() ? null
            : new GroupOperationResult(null, missing.stream().mapToLong(l -> (Long) l).toArray(), null);
    }

    public SchemaEditor getSchemaEditor() {
        return new SchemaEditor(this) {
            protected long findClassLoid(String className, DatastoreInfo i) {
                Long loid = (Long) classes.get(className);
                return loid == null ? 0 : loid;
            }

            protected void insertClass(String className, long classLoid, DatastoreInfo i) {
                classes.put(className, classLoid);
            }

            protected void createIndex(String fieldName, long classLoid, int indexMask, DatastoreInfo i) {
                indexes.add(fieldName + " " + DatastoreLoid.asString(classLoid) + " " + indexMask);
            }
        };
    }

    public void close() {
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void rollbackTransaction() {
    }

    public boolean isTransactionActive() {
        return false;
    }

    public Object[] executeQuery(DatastoreQuery query, DataStoreLockMode classLock, DataStoreLockMode instanceLock, int options) {
        throw new UnsupportedOperationException();
    }

    public boolean readObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
        return groupReadObjects(new DatastoreObject[]{obj}, lock, options) == null;
    }

    public void lockObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
    }
}
