package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * Base for datastore-defined schema classes. They have no fields, superclasses, subclasses,
 * indexes or instances, and their values are fixed at construction.
 */
public abstract class AbstractSystemSchemaClass implements DatastoreSchemaClass {

    static final boolean LOGGING = PackageHelper.isLogging();

    /**
     * Shared zero-length arrays, so the getters allocate nothing per call.
     */
    private static final DatastoreSchemaClass[] EMPTY_SCHEMA_CLASS_ARRAY = new DatastoreSchemaClass[0];
    private static final DatastoreSchemaField[] EMPTY_SCHEMA_FIELD_ARRAY = new DatastoreSchemaField[0];
    private static final long[] EMPTY_LOID_ARRAY = new long[0];


    protected final String _name;

    protected final long _loid;

    protected final int _memoryLength;

    protected final int _storageLength;

    protected final int _status;

    /**
     * The {@link UserSchemaClass} that was created from this object.
     */
    private UserSchemaClass _userSchemaClass;



    protected AbstractSystemSchemaClass(String name, long loid, int storageLength, int memoryLength, int status) {
        _name = name;
        _loid = loid;
        _storageLength = storageLength;
        _memoryLength = memoryLength;
        _status = status;
    }

    public final String getName() {
        return _name;
    }

    public final long getLOID() {
        return _loid;
    }

    public final int getStorageLength() {
        return _storageLength;
    }

    public final int getMemoryLength() {
        return _memoryLength;
    }

    public final byte[] getDefaultValue() {
        return null;
    }

    public final String getAuxiliaryInfo() {
        return null;
    }

    public final long getAuxiliaryObject() {
        return 0L;
    }

    public final DatastoreSchemaClass[] getSuperClasses() {
        return EMPTY_SCHEMA_CLASS_ARRAY;
    }

    /**
     * Subclasses are reported as LOIDs, hence a long array.
     */
    public final long[] getSubClasses() {
        return EMPTY_LOID_ARRAY;
    }

    public DatastoreSchemaField[] getDeclaredFields() {
        // System classes expose no fields.
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    public DatastoreSchemaField[] getFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    public DatastoreSchemaField[] getAllFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    public DatastoreSchemaField getDeclaredField(String name) {
        // System classes expose no fields.
        return null;
    }

    public DatastoreSchemaField getField(String name) {
        return null;
    }

    public DatastoreSchemaField getField(String declaringClassName, String fieldName) {
        // System classes expose no fields.
        return null;
    }

    public DatastoreSchemaField findField(String name) {
        return null;
    }

    public int indexOf(DatastoreSchemaField field) {
        return -1;
    }

    public final DatastoreSchemaField getTimestampField() {
        // System classes expose no fields.
        return null;
    }

    /**
     * The schema state of a system class never changes, so it is never new, evolved or deleted.
     */
    public final boolean isNew() {
        return false;
    }

    public final boolean isEvolved() {
        return false;
    }

    public final boolean isDeleted() {
        return false;
    }

    public boolean isPrimitive() {
        return false;
    }

    public boolean isSystem() {
        return false;
    }

    /**
     * Not supported for system schema classes.
     */
    public final DatastoreObject newInstance(DatastoreManager datastore) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for system schema classes.
     */
    public DatastoreObject getInstance(DatastoreManager datastore, long loidPointer, boolean isNew) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for system schema classes.
     */
    public final DatastoreObject newAggregateInstance(DatastoreManager datastore) {
        throw new UnsupportedOperationException();
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer(PackageHelper.asString(_loid));
        buffer.append(':');
        buffer.append(_name);
        return buffer.toString();
    }

    /**
     * With no superclasses or subclasses, a system class is assignable only from itself.
     */
    public boolean isAssignableFrom(DatastoreSchemaClass another) {
        return this == another;
    }

    public boolean isDirectSubclass(DatastoreSchemaClass cls) {
        return false;
    }

    /**
     * Identity is the LOID alone. Two instances with the same LOID are equal even if their names
     * differ.
     */
    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        return obj != null && obj instanceof AbstractSystemSchemaClass &&
            _loid == ((AbstractSystemSchemaClass) obj)._loid;
    }
    
    /**
     * @see com.bralevo.odbms.model.DatastoreSchemaClass#isInternal()
     */
    public boolean isInternal() {
    	// Both isPrimitive and isSystem can be overridden, so subclasses decide whether the class
    	// counts as internal.
    	return isPrimitive() || isSystem();
    }
    
    public final int hashCode() {
        // Keeps only the low 32 bits of the LOID. Equal LOIDs still give equal hashes.
        return (int) _loid;
    }

    /**
     * The {@link UserSchemaClass} that was created from this object because this object
     * was about to be evolved in the user model. This method returns <code>null</code>
     * if a User Model class wasn't created from this object.
     */
    public UserSchemaClass getUserSchemaClass() {
        return _userSchemaClass;
    }

    /**
     * Update the {@link UserSchemaClass} that was created from this object because this object
     * was about to be evolved in the user model.
     */
    public void setUserSchemaClass(UserSchemaClass obj) {
        _userSchemaClass = obj;
    }
    
    /**
	 * @return if it is a system schema class, the indexes on this class are always empty
	 */
	public Collection getClassIndexes(){
		// A new empty set is returned on each call, so adding to it does not affect later calls.
		return new HashSet(0);
	}

	public DatastoreSchemaIndex getIndex(String indexName) {
		return null;
	}
	
	 public DatastoreSchemaIndex getIndex(DatastoreSchemaField field, SchemaIndexType type) {
		return null;
	}
	
}
