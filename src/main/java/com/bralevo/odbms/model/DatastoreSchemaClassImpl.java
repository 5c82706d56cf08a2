package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.net.DynamicType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class of a datastore schema. It is stored as a class record, an object of
 * SystemSchemaClass.CLASS whose LOID is the class LOID, and each of its fields, inherited ones
 * included, as an attribute record (see DatastoreSchemaFieldImpl.toDatastoreObject). The fixed
 * part of a class record holds, by offset: 0 the superclass LOIDs, a dynamic value of LOIDs; 8 the
 * name; 16 the status; 20 the storage length; 24 the memory length; 28 the default value; 36 the
 * auxiliary info; 44 the auxiliary object; 52 the attribute LOIDs in field order. Its indexes are
 * those of its fields whose status holds an index type.
 */
public final class DatastoreSchemaClassImpl extends AbstractSchemaClass implements DatastoreSchemaClass {

    static final int SUPERCLASSES = 0;
    static final int NAME = 8;
    static final int STATUS = 16;
    static final int STORAGE_LENGTH = 20;
    static final int MEMORY_LENGTH = 24;
    static final int DEFAULT_VALUE = 28;
    static final int AUXINFO = 36;
    static final int AUXOBJ = 44;
    static final int ATTRIBUTES = 52;

    /** The length of the fixed part of a class record. */
    static final int RECORD_LENGTH = 60;

    /** Set in the status of the classes that clients define. */
    static final int DEFINED_CLASS_FLAG = 0x800;

    private final DatastoreSchemaModel _model;
    private final long _loid;
    private final int _status;

    /** The DatastoreSchemaIndexes, one per indexed field. */
    private final List _indexes = new ArrayList();

    private UserSchemaClass _userSchemaClass;

    /**
     * A new class for the user class, without superclasses and fields.
     */
    DatastoreSchemaClassImpl(DatastoreSchemaModel model, long loid, UserSchemaClass userClass) {
        _model = model;
        _loid = loid;
        _name = userClass._name;
        _status = DEFINED_CLASS_FLAG;
        _defaultValue = userClass._defaultValue;
        _auxiliaryInfo = userClass._auxiliaryInfo;
        _auxiliaryObject = userClass._auxiliaryObject;
    }

    /**
     * The class of a class record, without superclasses and fields.
     */
    DatastoreSchemaClassImpl(DatastoreSchemaModel model, DatastoreObject record) {
        _model = model;
        _loid = record.getLOID();
        _name = record.readString(NAME, false);
        _status = record.readInt(STATUS);
        _defaultValue = toBytes(record.readDynamicType(DEFAULT_VALUE));
        _auxiliaryInfo = record.readString(AUXINFO, false);
        _auxiliaryObject = record.readLOID(AUXOBJ);
    }

    public DatastoreSchemaModel getSchemaModel() {
        return _model;
    }

    public long getLOID() {
        return _loid;
    }

    public int getStatus() {
        return _status;
    }

    /**
     * The type code of references to instances of the class.
     */
    public int getQueryTypeCode() {
        return 10;
    }

    public Collection getClassIndexes() {
        return _indexes;
    }

    public DatastoreSchemaClass[] getSuperClasses() {
        return (DatastoreSchemaClass[]) _superClasses.toArray(new DatastoreSchemaClass[_superClasses.size()]);
    }

    /**
     * The LOIDs of the subclasses that the schema model holds.
     */
    public long[] getSubClasses() {
        List subClasses = new ArrayList();
        for (Iterator iter = _model.getClasses().iterator(); iter.hasNext();) {
            DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) iter.next();
            if (cls != this && isAssignableFrom((AbstractSchemaClass) cls)) {
                subClasses.add(cls);
            }
        }
        long[] loids = new long[subClasses.size()];
        for (int i = 0; i < loids.length; i++) {
            loids[i] = ((DatastoreSchemaClassImpl) subClasses.get(i))._loid;
        }
        return loids;
    }

    public DatastoreSchemaField[] getDeclaredFields() {
        return getFields(true, false);
    }

    public DatastoreSchemaField[] getFields() {
        return getFields(false, false);
    }

    public DatastoreSchemaField[] getAllFields() {
        return getFields(false, true);
    }

    public DatastoreSchemaField getDeclaredField(String name) {
        return getField(_name, name);
    }

    /**
     * The field of the qualified name.
     */
    public DatastoreSchemaField getField(String name) {
        return (DatastoreSchemaField) getFieldByQualifiedName(name);
    }

    public DatastoreSchemaField getField(String declaringClassName, String fieldName) {
        return getField(AbstractSchemaField.getQualifiedName(declaringClassName, fieldName));
    }

    public DatastoreSchemaField findField(String name) {
        return (DatastoreSchemaField) findFieldByName(name);
    }

    public int indexOf(DatastoreSchemaField field) {
        return _fields.indexOf(field);
    }

    public DatastoreSchemaField getTimestampField() {
        return (DatastoreSchemaField) _timestampField;
    }

    /**
     * The number of fields of variable length.
     */
    public int getDynamicFieldCount() {
        int count = 0;
        for (Iterator iter = _fields.iterator(); iter.hasNext();) {
            if (((AbstractSchemaField) iter.next()).getCardinality() < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * A new object of the class, with a new LOID and its initial values.
     */
    public DatastoreObject newInstance(DatastoreManager datastore) {
        DatastoreObject obj = getInstance(datastore, datastore.getNewLoid(_model.getDatastoreInfo()), true);
        obj.allocate();
        return obj;
    }

    /**
     * An object of the class with the LOID, without data bytes.
     */
    public DatastoreObject getInstance(DatastoreManager datastore, long loid, boolean isNew) {
        DatastoreObject obj = new DatastoreObject(loid, this, _model.getDatastoreInfo());
        obj.setIsNew(isNew);
        return obj;
    }

    public DatastoreObject newAggregateInstance(DatastoreManager datastore) {
        DatastoreObject obj = new DatastoreObject(this);
        obj.allocate();
        return obj;
    }

    public boolean isAssignableFrom(DatastoreSchemaClass another) {
        return another instanceof AbstractSchemaClass && isAssignableFrom((AbstractSchemaClass) another);
    }

    public boolean isDirectSubclass(DatastoreSchemaClass cls) {
        return cls instanceof AbstractSchemaClass && ((AbstractSchemaClass) cls)._superClasses.contains(this);
    }

    public UserSchemaClass getUserSchemaClass() {
        return _userSchemaClass;
    }

    public void setUserSchemaClass(UserSchemaClass userClass) {
        _userSchemaClass = userClass;
    }

    public DatastoreSchemaIndex getIndex(String indexName) {
        for (Iterator iter = _indexes.iterator(); iter.hasNext();) {
            DatastoreSchemaIndex index = (DatastoreSchemaIndex) iter.next();
            if (indexName.equals(index.getIndexName())) {
                return index;
            }
        }
        return null;
    }

    public DatastoreSchemaIndex getIndex(DatastoreSchemaField field, SchemaIndexType type) {
        for (Iterator iter = _indexes.iterator(); iter.hasNext();) {
            DatastoreSchemaIndex index = (DatastoreSchemaIndex) iter.next();
            if (index.getIndexType() == type && index.getIndexedSchemaFields().contains(field)) {
                return index;
            }
        }
        return null;
    }

    public boolean isInternal() {
        return false;
    }

    public String toString() {
        return PackageHelper.asString(_loid) + ':' + _name;
    }

    /**
     * Adds the fields, given in field order with their domains set, as their attribute records
     * tell them: a synthetic field's auxiliary object is its owner's LOID, and so is an aggregate
     * field's, unless it is also synthetic; baseLoids holds each field's base field LOID, its own
     * when it is not inherited. The fields end clean.
     */
    void addFields(DatastoreSchemaFieldImpl[] fields, long[] baseLoids) {
        Map owners = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            owners.put(new Long(fields[i].getLOID()), fields[i]);
        }
        // companions are linked before their owners get their base fields
        for (int i = 0; i < fields.length; i++) {
            DatastoreSchemaFieldImpl owner = (DatastoreSchemaFieldImpl) owners.get(new Long(fields[i].getAuxiliaryObject()));
            if (fields[i].isSyntheticField()) {
                owner.setSyntheticField(fields[i]);
                owner = (DatastoreSchemaFieldImpl) owners.get(new Long(owner.getAuxiliaryObject()));
            }
            if (fields[i].isAggregateField()) {
                owner.setAggregateField(fields[i]);
            }
        }
        // addField adds the companions after their owner
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isSyntheticField() && !fields[i].isAggregateField()) {
                fields[i].setBaseField(baseLoids[i] == fields[i].getLOID() ? fields[i] : getInheritedField(baseLoids[i]));
                addField(fields[i]);
            }
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].setClean();
            if (fields[i].isIndexed()) {
                _indexes.add(new DatastoreSchemaIndexImpl(fields[i].getLOID(), null, this,
                    new DatastoreSchemaField[]{fields[i]}, SchemaIndexType.decodeIndexFlags(fields[i].getIndex())));
            }
        }
    }

    /**
     * The class record, to be written for a new class.
     */
    DatastoreObject toDatastoreObject() {
        DatastoreObject obj = new DatastoreObject(_loid, SystemSchemaClass.CLASS, _model.getDatastoreInfo());
        obj.allocate();
        obj.setIsNew(true);
        long[] superClasses = new long[_superClasses.size()];
        for (int i = 0; i < superClasses.length; i++) {
            superClasses[i] = ((DatastoreSchemaClassImpl) _superClasses.get(i))._loid;
        }
        long[] attributes = new long[_fields.size()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = ((DatastoreSchemaFieldImpl) _fields.get(i)).getLOID();
        }
        obj.writeDynamicType(SUPERCLASSES, new DynamicType(DynamicType.toBytes(superClasses)));
        obj.writeString(NAME, _name, false);
        obj.writeInt(STATUS, _status);
        obj.writeInt(STORAGE_LENGTH, _storageLength);
        obj.writeInt(MEMORY_LENGTH, _memoryLength);
        obj.writeDynamicType(DEFAULT_VALUE, new DynamicType(_defaultValue));
        obj.writeString(AUXINFO, _auxiliaryInfo, false);
        obj.writeLOID(AUXOBJ, _auxiliaryObject);
        obj.writeDynamicType(ATTRIBUTES, new DynamicType(DynamicType.toBytes(attributes)));
        return obj;
    }

    /**
     * The bytes of a value read from a record; null for the empty value.
     */
    static byte[] toBytes(DynamicType value) {
        return value.asByteArray().length == 0 ? null : value.asByteArray();
    }

    protected void setStorageOffset(AbstractSchemaField field, int offset) {
        ((DatastoreSchemaFieldImpl) field).setStorageOffset(offset);
    }

    protected void setMemoryOffset(AbstractSchemaField field, int offset) {
        ((DatastoreSchemaFieldImpl) field).setMemoryOffset(offset);
    }

    /**
     * The field of the LOID that a superclass declares or inherits.
     */
    private AbstractSchemaField getInheritedField(long loid) {
        for (Iterator iter = _superClasses.iterator(); iter.hasNext();) {
            Iterator fields = ((AbstractSchemaClass) iter.next())._fields.iterator();
            while (fields.hasNext()) {
                AbstractSchemaField base = ((AbstractSchemaField) fields.next()).getBaseField();
                if (((DatastoreSchemaFieldImpl) base).getLOID() == loid) {
                    return base;
                }
            }
        }
        throw PackageHelper.logException(DatastoreSchemaClassImpl.class.getName(), "addFields",
            new ModelException("FIELD_NOT_FOUND", new Object[]{PackageHelper.asString(loid), toString()}));
    }

    private DatastoreSchemaField[] getFields(boolean declared, boolean all) {
        List fields = new ArrayList();
        for (Iterator iter = _fields.iterator(); iter.hasNext();) {
            AbstractSchemaField field = (AbstractSchemaField) iter.next();
            if (all || !field.isSyntheticField() && !field.isTimestampField() && !(declared && field.isInherited())) {
                fields.add(field);
            }
        }
        return (DatastoreSchemaField[]) fields.toArray(new DatastoreSchemaField[fields.size()]);
    }
}
