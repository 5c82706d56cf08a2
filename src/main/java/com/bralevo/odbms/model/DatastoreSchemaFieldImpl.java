package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.DynamicType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of the DatastoreSchemaField interface.
 */
public final class DatastoreSchemaFieldImpl extends AbstractSchemaField implements DatastoreSchemaField {

    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreSchemaFieldImpl.class.getName();

    /**
     * This is set in the <code>_status</code> field if this field is an
     * inherited field, i.e. its base field is not the field itself.
     */
    static final int INHERITED_ATTRIBUTE_FLAG = 0x100;

    /**
     * This is set in the <code>_status</code> field if this field is atomic.
     */
    static final int ATOMIC_ATTRIBUTE_FLAG = 0x200;

    /**
     * The index type is encoded in the low order byte of <code>_status</code>.
     */
    static final int INDEX_MASK = 0xff00;
    /**
     * Selects the low byte of _status, which isIndexed and getIndex read; 0 means not indexed. For
     * example, status 0x203 gives index type 3 with the atomic flag set.
     */
    static final int INDEX_BYTES = 0xff;


    /**
     * The LOID of the field.
     */
    private final long _loid;

    /** 0 = clean, 1 = new, 2 = evolved, 4 = deleted. */
    private int _state;

    /**
     * The low order byte holds the index type.<p>The following bit mask fields
     * are defined:<li>INHERITED_ATTRIBUTE_FLAG and <li>ATOMIC_ATTRIBUTE_FLAG
     */
    private int _status;

    /**
     * The location of this field in a datastore object. This is only valid for fields with a persistent
     * cardinality.
     */
    protected int _storageOffset = -1;

    /**
     * The location of this field in a memory object. This is only valid for fields with a dynamic
     * cardinality.
     */
    protected int _memoryOffset = -1;

    /**
     * Derived from the auxiliary info. The constructor and setAuxiliaryInfo keep it in step.
     */
    private boolean _isUTF8;
    

    public DatastoreSchemaFieldImpl(String name, long loid, int cardinality, int memoryLength, int storageLength, byte[] initialValue, int status, String auxiliaryInfo, long auxiliaryObject) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreSchemaFieldImpl", new Object[]{name, PackageHelper.asString(loid),
                new Integer(cardinality), new Integer(memoryLength), new Integer(storageLength),
                new Integer(status), auxiliaryInfo, PackageHelper.asString(auxiliaryObject)});
        }

        setName(name);
        _loid = loid;
        _cardinality = cardinality;
        _memoryLength = memoryLength;
        _storageLength = storageLength;
        internalSetInitialValue(initialValue);
        _status = status;
        _auxiliaryInfo = auxiliaryInfo;
        // Only the exact lowercase string "utf-8" turns UTF-8 on. Any other value, null included,
        // leaves it off.
        _isUTF8 = "utf-8".equals(auxiliaryInfo);
        _auxiliaryObject = auxiliaryObject;
        // The field must start clean, but setName above has already marked it evolved, so the
        // state is reset here.
        _state = 0;
        // Atomicity is read from the status flag only here. setStatus does not update it later.
        _isAtomic = ((status & ATOMIC_ATTRIBUTE_FLAG) != 0);

        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreSchemaFieldImpl");
        }
    }

    /** Get the LOID of this object. */
    public long getLOID() {
        return _loid;
    }

    /** Get the status of this object. */
    public int getStatus() {
        return _status;
    }

    public void setStatus(int status) {

        _status = status;
        // A status change marks the field evolved unless it is new. Unlike setEvolved, this also
        // turns a deleted field into an evolved one.
        if (_state != 1)
            _state = 2;
    }

    /**
     * Return the SchemaClass that this field belongs to. This might
     * return null if this field is an inherited field - so for that reason
     * you should use SchemaClass.getField() if you want to find
     * the fields for a class as that will return inherited fields.
     */
    public final DatastoreSchemaClass getDeclaringSchemaClass() {
        return (DatastoreSchemaClass) getDeclaringClass();
    }

    public int getQueryTypeCode() {
        int typeCode = ((DatastoreSchemaClass) _domain).getQueryTypeCode();
        // a collection held as an array gets its own type code
        if(typeCode == 5 && _cardinality == -2) {
            typeCode = 19;
        }
        return typeCode;
    }

    /** associate a synthetic field just created with its main field */
    public void setSyntheticField(DatastoreSchemaFieldImpl field) {
        // create the synthetic field array on first use
        if(_syntheticFields == null) {
            // There are four slots, and the slot index is the synthetic type minus one.
            _syntheticFields = new AbstractSchemaField[MAX_NUM_SYNTHETIC_FIELDS];
        }
        // get the field name index and associate it with the new field just added
        _syntheticFields[getSyntheticType(field.getName())-1] = field;
        // assign the main field LOID to the Auxliary object
        field._auxiliaryObject = _loid;
    }

    /** associate an aggregate field just created with its parent */
    public void setAggregateField(DatastoreSchemaFieldImpl field) {
        // assign the main field LOID to the Auxliary object
        if(field._auxiliaryObject == 0)
            field._auxiliaryObject = _loid;
        if(_aggregateFields == null) {
            _aggregateFields = new ArrayList();
        }

        _aggregateFields.add(field);

    }

    /** get an atomic field that represents an atomic element of a collection ie PersistentList[i] */
    public DatastoreSchemaField getAggregateField(int idx) {
        // Requires setAggregateField to have run first. Otherwise the list is null, and idx must
        // also be within its size.
        return (DatastoreSchemaField)_aggregateFields.get(idx);
    }

    public final boolean isNew() {
        return _state == 1;
    }

    public final boolean isEvolved() {
        return _state == 2;
    }

    public boolean isDeleted() {
        return _state == 4;
    }

    public void setNew() {
        _state = 1;
    }

    public void setEvolved() {
        // New and deleted take precedence: a new field stays new and a deleted field stays
        // deleted.
        if(isNew() || isDeleted()) {
            return;
        }
        _state = 2;
    }

    public void setDeleted() {
        _state = 4;
    }

    public void setClean() {
        _state = 0;
    }


    public boolean isIndexed() {
        return (_status & INDEX_BYTES) != 0;
    }

    public int getIndex() {
        return _status & INDEX_BYTES;
    }

    public String getFieldName() {
        return  _name;
    }

    /**
     * Create a <code>DatastoreObject</code> that can be used to write this
     * object to the datastore.
     */
    public DatastoreObject toDatastoreObject() {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "toDatastoreObject", this);
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}:{1}], [{2}], [{3}], [{4}], [{5}], [{6}], [{7}], [{8}], [{9}], [{10}]", new Object[] {
                PackageHelper.asString(_loid), _name, _baseField, _class, _domain, new Integer(_cardinality),
                new Integer(_storageLength), new Integer(_status), new Integer(_memoryOffset),
                _auxiliaryInfo, PackageHelper.asString(_auxiliaryObject)
            });
        }

        // Written as an ATTRIBUTE object. _class must be a DatastoreSchemaClassImpl and _baseField
        // a DatastoreSchemaFieldImpl, or the casts below fail.
        DatastoreObject obj = new DatastoreObject(_loid,
                SystemSchemaClass.ATTRIBUTE,
                ((DatastoreSchemaClassImpl) _class).getSchemaModel().
                getDatastoreInfo());

        // A deleted field is only flagged. No record is allocated or written, and its state stays
        // 4.
        if(_state == 4) {
            obj.setIsDeleted(true);
        } else {
            obj.allocate();
            obj.setIsNew(_state == 1);

            // Fixed record layout by byte offset. LOIDs and ints take 8 and 4 bytes; strings and
            // the dynamic type take 8 each. The name is at 0, base field, class and domain LOIDs
            // at 8, 16 and 24, and the auxiliary object at 68.
            obj.writeString(0, _name, false);
            obj.writeLOID(8, ((DatastoreSchemaFieldImpl) _baseField).getLOID());
            obj.writeLOID(16, ((DatastoreSchemaClassImpl) _class).getLOID());
            obj.writeLOID(24, ((DatastoreSchemaClass) _domain).getLOID());
            obj.writeInt(32, _cardinality);
            obj.writeInt(36, _memoryLength);
            obj.writeInt(40, _storageLength);
            obj.writeDynamicType(44, new
                    DynamicType(_initialValue));
            obj.writeInt(52, _status);
            obj.writeInt(56, _memoryOffset);
            obj.writeString(60, _auxiliaryInfo, false);
            obj.writeLOID(68, _auxiliaryObject);

            // Only a written field becomes clean.
            _state = 0;
        }

        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "toDatastoreObject");
        }

        return obj;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(_qualifiedName != null ?
                _qualifiedName : _name);
        buffer.append("{loid=");
        buffer.append(PackageHelper.asString(_loid));
        buffer.append('}');
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj instanceof DatastoreSchemaFieldImpl) {
            // Equality is by LOID only, matching hashCode.
            return _loid == ((DatastoreSchemaFieldImpl) obj).getLOID();
        }
        return false;
    }

    public int hashCode() {
        // Keeps only the low 32 bits of the LOID.
        return (int) _loid;
    }

    protected void setName(String name) {
        super.setName(name);
        setEvolved();
    }

    protected void setDomain(SchemaClass domain) {
        super.setDomain(domain);
        setEvolved();
    }

    void setInitialValue(byte[] val) {
        internalSetInitialValue(val);
        setEvolved();
    }

    protected void setBaseField(AbstractSchemaField baseField) {
        super.setBaseField(baseField);
        // The inherited flag records whether the base field is this field itself, so it is
        // recomputed on every change of base field.
        if(baseField == this) {
            _status &= ~INHERITED_ATTRIBUTE_FLAG;
        } else {
            _status |= INHERITED_ATTRIBUTE_FLAG;
        }
        setEvolved();
    }

    void setAuxiliaryInfo(String info) {
        _auxiliaryInfo = info;
        _isUTF8 = "utf-8".equals(info);
        setEvolved();
    }

    void setAuxiliaryObject(long loid) {
        _auxiliaryObject = loid;
        setEvolved();
    }

    /**
     * Clear a synthetic field. Calling it on a field that is not set has no effect.
     * @param syntheticField the field to remove
     */
    void clearSyntheticField(DatastoreSchemaFieldImpl syntheticField) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "clearSyntheticField", syntheticField);
        }

        // Only the first matching slot is cleared. If the slot array was never created, nothing
        // happens.
        for(int i = 0; i < MAX_NUM_SYNTHETIC_FIELDS; i++) {
            if(_syntheticFields != null && _syntheticFields[i] == syntheticField) {
                _syntheticFields[i] = null;
                break;
            }
        }

        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "clearSyntheticField");
        }
    }
    
    /**
     * Chained up to super class implementation. 
     * @see com.bralevo.odbms.model.DatastoreSchemaField#getDatastoreBaseField()
     */
    public DatastoreSchemaField getDatastoreBaseField() {
        return (DatastoreSchemaField)super.getBaseField();
    }

    public final int getStorageOffset() {
        return _storageOffset;
    }

    public void setStorageOffset(int offset) {
        _storageOffset = offset;
    }

    public final int getMemoryOffset() {
        return _memoryOffset;
    }

    public void setMemoryOffset(int offset) {
        _memoryOffset = offset;
    }

    public boolean isUTF8() {
        return _isUTF8;
    }

    /**
     * @see com.bralevo.odbms.model.DatastoreSchemaField#findIndexesOnField()
     */
    public Collection findIndexesOnField() {
    	// getSchemaClass must return a DatastoreSchemaClass, or this cast fails.
    	DatastoreSchemaClass clazz = ((DatastoreSchemaClass)getSchemaClass());
		Iterator indexIterator = clazz.getClassIndexes().iterator();
    	Set foundIndexes = new HashSet();
    	while(indexIterator.hasNext()) {
    		DatastoreSchemaIndex index = (DatastoreSchemaIndex)indexIterator.next();
    		Iterator indexedFieldsIterator = index.getIndexedSchemaFields().iterator();
    		while(indexedFieldsIterator.hasNext()) {
    			// Matching is by LOID through equals. The set keeps each index once, even if it
    			// lists this field twice.
    			if(this.equals(indexedFieldsIterator.next())) {
    				foundIndexes.add(index);
    			}
    		}
    	}
    	return foundIndexes;
	}
	

}
