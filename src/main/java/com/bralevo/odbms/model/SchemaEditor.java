package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and defines the schema of the datastores of a DatastoreManager. The classes it reads or
 * creates are kept in the DatastoreSchemaModel of their datastore. It reads and writes the
 * catalog records through the DatastoreManager, and reaches the server's class names and indexes
 * through the hooks of its subclass. The caller commits.
 */
public abstract class SchemaEditor {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = SchemaEditor.class.getName();

    private final DatastoreManager _datastore;

    protected SchemaEditor(DatastoreManager datastore) {
        _datastore = datastore;
    }

    /**
     * The LOID the server has registered for the class name, 0 if none.
     */
    protected abstract long findClassLoid(String className, DatastoreInfo info);

    /**
     * Registers the class under its name (RPC_SCH_INSCLS).
     *
     * @throws com.bralevo.odbms.DatastoreException if the server refuses
     */
    protected abstract void insertClass(String className, long classLoid, DatastoreInfo info);

    /**
     * Creates an index of the type mask on the field of the class (RPC_SCH_CRTIDX).
     *
     * @throws com.bralevo.odbms.DatastoreException if the server refuses
     */
    protected abstract void createIndex(String fieldName, long fieldLoid, long classLoid, int indexMask, DatastoreInfo info);

    /**
     * The class of the name in the datastore, with its superclasses, fields and indexes, or null if
     * the datastore has no such class.
     */
    public DatastoreSchemaClass findClass(String className, DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", className);
        }
        long loid = findClassLoid(className, info);
        DatastoreSchemaClass cls = loid == 0 ? null : loadClass(loid, info);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }
        return cls;
    }

    /**
     * Synchronizes each class of the model with its class in the primary datastore, superclasses
     * first, so that each user field is resolved to its datastore field and each datastore class
     * knows its user class. With create, the classes that the datastore lacks are created first,
     * with the indexes of their user classes; without, a missing class throws a ModelException.
     *
     * @param options reserved, 0
     * @throws UserSchemaMismatchException with every mismatch found
     */
    public void define(UserSchemaModel model, boolean create, int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "define", new Object[]{model, Boolean.valueOf(create)});
        }
        DatastoreInfo info = _datastore.getPrimaryDatastoreInfo();
        UserSchemaClass[] userClasses = model.getClasses();
        Arrays.sort(userClasses, new Comparator() {
            public int compare(Object a, Object b) {
                return ((UserSchemaClass) a).getInheritanceDepth() - ((UserSchemaClass) b).getInheritanceDepth();
            }
        });
        // the datastore class of each user class by name, then the fields of the new ones
        Map classes = new HashMap();
        List created = new ArrayList();
        for (int i = 0; i < userClasses.length; i++) {
            UserSchemaClass userClass = userClasses[i];
            DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl)
                (create ? findClass(userClass._name, info) : getDatastoreClass(userClass._name, classes, info));
            if (cls == null) {
                cls = new DatastoreSchemaClassImpl(SchemaRepository.getModel(info), _datastore.getNewLoid(info), userClass);
                for (Iterator iter = userClass._superClasses.iterator(); iter.hasNext();) {
                    cls._superClasses.add(getDatastoreClass(((UserSchemaClass) iter.next())._name, classes, info));
                }
                SchemaRepository.getModel(info).addClass(cls);
                created.add(userClass);
            }
            classes.put(userClass._name, cls);
        }
        if (!created.isEmpty()) {
            create(created, classes, info);
        }
        UserSchemaMismatchCollection mismatches = new UserSchemaMismatchCollection();
        for (int i = 0; i < userClasses.length; i++) {
            UserSchemaSynchronizer synchronizer = new UserSchemaSynchronizer(
                (DatastoreSchemaClassImpl) classes.get(userClasses[i]._name), userClasses[i]);
            if (!synchronizer.synchronize()) {
                mismatches.addAll(synchronizer.getMismatches());
            }
        }
        if (!mismatches.isEmpty()) {
            throw PackageHelper.logException(LOGNAME, "define", new UserSchemaMismatchException(mismatches));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "define");
        }
    }

    /**
     * Gives the new classes their fields, writes their attribute and class records, registers the
     * classes and creates the indexes of their fields.
     */
    private void create(List userClasses, Map classes, DatastoreInfo info) {
        List records = new ArrayList();
        for (Iterator iter = userClasses.iterator(); iter.hasNext();) {
            UserSchemaClass userClass = (UserSchemaClass) iter.next();
            DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) classes.get(userClass._name);
            addFields(cls, userClass, classes, info);
            for (Iterator fields = cls._fields.iterator(); fields.hasNext();) {
                records.add(((DatastoreSchemaFieldImpl) fields.next()).toDatastoreObject());
            }
            records.add(cls.toDatastoreObject());
        }
        _datastore.groupWriteObjects((DatastoreObject[]) records.toArray(new DatastoreObject[records.size()]), (short) 0);
        for (Iterator iter = userClasses.iterator(); iter.hasNext();) {
            DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) classes.get(((UserSchemaClass) iter.next())._name);
            insertClass(cls._name, cls.getLOID(), info);
            for (Iterator fields = cls._fields.iterator(); fields.hasNext();) {
                DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) fields.next();
                if (field.isIndexed()) {
                    createIndex(field.getName(), field.getLOID(), cls.getLOID(), field.getIndex(), info);
                }
            }
        }
    }

    /**
     * Gives a new class a field of a new LOID for each field of its user class, in the same order.
     */
    private void addFields(DatastoreSchemaClassImpl cls, UserSchemaClass userClass, Map classes, DatastoreInfo info) {
        UserSchemaField[] userFields = (UserSchemaField[]) userClass._fields.toArray(new UserSchemaField[userClass._fields.size()]);
        Map loids = new IdentityHashMap();
        for (int i = 0; i < userFields.length; i++) {
            loids.put(userFields[i], new Long(_datastore.getNewLoid(info)));
        }
        // the auxiliary object of a synthetic or aggregate field is the LOID of its owner
        Map owners = new IdentityHashMap();
        for (int i = 0; i < userFields.length; i++) {
            for (int type = 1; type <= AbstractSchemaField.MAX_NUM_SYNTHETIC_FIELDS; type++) {
                if (userFields[i].getSyntheticField(type) != null) {
                    owners.put(userFields[i].getSyntheticField(type), loids.get(userFields[i]));
                }
            }
        }
        for (int i = 0; i < userFields.length; i++) {
            SchemaField[] parts = userFields[i].getAggregateFields();
            for (int j = 0; j < parts.length; j++) {
                if (!owners.containsKey(parts[j])) {
                    owners.put(parts[j], loids.get(userFields[i]));
                }
            }
        }
        DatastoreSchemaFieldImpl[] fields = new DatastoreSchemaFieldImpl[userFields.length];
        long[] baseLoids = new long[userFields.length];
        for (int i = 0; i < userFields.length; i++) {
            UserSchemaField userField = userFields[i];
            long loid = ((Long) loids.get(userField)).longValue();
            Long owner = (Long) owners.get(userField);
            int status = (userField.isInherited() ? DatastoreSchemaFieldImpl.INHERITED_ATTRIBUTE_FLAG : 0)
                | (userField.isAtomic() ? DatastoreSchemaFieldImpl.ATOMIC_ATTRIBUTE_FLAG : 0)
                | getIndexMask(userClass, userField);
            fields[i] = new DatastoreSchemaFieldImpl(userField.getName(), loid, userField.getCardinality(),
                userField.getMemoryLength(), userField.getStorageLength(), userField.getInitialValue(), status,
                userField.getAuxiliaryInfo(), owner != null ? owner.longValue() : userField.getAuxiliaryObject());
            SchemaClass domain = userField.getDomain();
            fields[i].setDomain(domain.isPrimitive() ? domain : getDatastoreClass(domain.getName(), classes, info));
            baseLoids[i] = userField.isInherited() ? getBaseLoid(cls, userField) : loid;
        }
        cls.addFields(fields, baseLoids);
        for (int i = 0; i < fields.length; i++) {
            fields[i].setNew();
        }
    }

    /**
     * Reads the class of the LOID, with its superclasses and the classes of its fields, unless the
     * model holds it.
     */
    private DatastoreSchemaClassImpl loadClass(long loid, DatastoreInfo info) {
        DatastoreSchemaModel model = SchemaRepository.getModel(info);
        synchronized (model) {
            DatastoreSchemaClassImpl cls = model.findClass(loid);
            if (cls == null) {
                DatastoreObject record = read(new long[]{loid}, info)[0];
                cls = new DatastoreSchemaClassImpl(model, record);
                long[] superClasses = record.readDynamicTypeAsLongArray(DatastoreSchemaClassImpl.SUPERCLASSES);
                for (int i = 0; i < superClasses.length; i++) {
                    cls._superClasses.add(loadClass(superClasses[i], info));
                }
                // in the model before its fields, whose domain it may be
                model.addClass(cls);
                DatastoreObject[] records = read(record.readDynamicTypeAsLongArray(DatastoreSchemaClassImpl.ATTRIBUTES), info);
                DatastoreSchemaFieldImpl[] fields = new DatastoreSchemaFieldImpl[records.length];
                long[] baseLoids = new long[records.length];
                for (int i = 0; i < records.length; i++) {
                    // the layout of DatastoreSchemaFieldImpl.toDatastoreObject
                    DatastoreObject r = records[i];
                    fields[i] = new DatastoreSchemaFieldImpl(r.readString(0, false), r.getLOID(), r.readInt(32),
                        r.readInt(36), r.readInt(40), DatastoreSchemaClassImpl.toBytes(r.readDynamicType(44)),
                        r.readInt(52), r.readString(60, false), r.readLOID(68));
                    SchemaClass domain = PrimitiveSchemaClass.forLoid(r.readLOID(24));
                    fields[i].setDomain(domain != null ? domain : loadClass(r.readLOID(24), info));
                    baseLoids[i] = r.readLOID(8);
                }
                cls.addFields(fields, baseLoids);
            }
            return cls;
        }
    }

    private DatastoreObject[] read(long[] loids, DatastoreInfo info) {
        DatastoreObject[] objs = new DatastoreObject[loids.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new DatastoreObject(loids[i]);
            objs[i].setDatastoreInfo(info);
        }
        if (objs.length > 0 && _datastore.groupReadObjects(objs, DataStoreLockMode.NOLOCK, (short) 0) != null) {
            throw PackageHelper.logException(LOGNAME, "read",
                new ModelException("FATAL_SCHEMA_INVALID", new Object[]{PackageHelper.asString(loids)}));
        }
        return objs;
    }

    /**
     * The datastore class of the name: one of the classes, or one the datastore has.
     */
    private DatastoreSchemaClass getDatastoreClass(String name, Map classes, DatastoreInfo info) {
        DatastoreSchemaClass cls = classes.containsKey(name) ? (DatastoreSchemaClass) classes.get(name) : findClass(name, info);
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "define", new ModelException("CLASS_NOT_FOUND", new Object[]{name}));
        }
        return cls;
    }

    /**
     * The LOID of the datastore field that an inherited user field copies.
     */
    private static long getBaseLoid(DatastoreSchemaClassImpl cls, UserSchemaField field) {
        for (Iterator iter = cls._superClasses.iterator(); iter.hasNext();) {
            AbstractSchemaField base = ((AbstractSchemaClass) iter.next()).getFieldByQualifiedName(field.getQualifiedName());
            if (base != null) {
                return ((DatastoreSchemaFieldImpl) base.getBaseField()).getLOID();
            }
        }
        throw PackageHelper.logException(LOGNAME, "define", new ModelException("FIELD_NOT_FOUND", new Object[]{field.getQualifiedName()}));
    }

    /**
     * The type mask of the user index on the field, 0 if it has none.
     */
    private static int getIndexMask(UserSchemaClass cls, UserSchemaField field) {
        for (Iterator iter = cls.getClassIndexes().iterator(); iter.hasNext();) {
            UserSchemaIndex index = (UserSchemaIndex) iter.next();
            if (index.getIndexedSchemaFields().contains(field)) {
                return SchemaIndexType.encodeIndexFlags(index.getIndexType());
            }
        }
        return 0;
    }
}
