package com.bralevo.odbms.model;

import java.util.Collection;

/**
 * This represents a field in a DatastoreSchemaClass.
 */
public interface DatastoreSchemaField extends SchemaField, DatastoreSchemaObject {

    /**
     * Is this field indexed?
     */
    public boolean isIndexed();

    /** 
     * If this field is indexed then this is the index type, otherwise 0.
     */
    public int getIndex();

    /** 
     * Return the SchemaClass that this field belongs to. This might
     * return null if this field is an inherited field - so for that reason
     * you should use SchemaClass.getField() if you want to find
     * the fields for a class as that will return inherited fields. 
     */
    public DatastoreSchemaClass getDeclaringSchemaClass();
    
    /** 
     * Return the aggregate field at the given position.
     */
    public DatastoreSchemaField getAggregateField(int idx);

    /**
     * Get the non-inherited field from the base class.  If this is a non-inherited
     * field then the fact that this method will return this field can be used
     * by the datastore to determine if a field value should be stored separately
     * from the parent class.
     *
     * @return The non-inherited field. Aggregate field will return the parent.
     */
    public DatastoreSchemaField getDatastoreBaseField();

    /**
     * The location of this field in a datastore object. This is only valid for fields with a persistent
     * cardinality.
     * @return -1 if not set, otherwise its absolute offset in the datastore in bytes.
     */
    public int getStorageOffset();

    /**
     * Set the storage offset in bytes to access this field.
     * @param offset value to set
     */
    public void setStorageOffset(int offset);

    /**
     * The location of this field when inserted in a Java object.
     * @return -1 if not set, otherwise its absolute offset in bytes.
     */
    public int getMemoryOffset();

    /**
     * Set the memory offset in bytes to access this field.
     * @param offset value to set
     */
    public void setMemoryOffset(int offset);

    /**
     * Does this field contain non-ASCII Strings.
     * @return True if UTF8 Strings can be supported.
     */
    public boolean isUTF8();
    
    /**
     * Iterate through the indexes defined on this field's schemaclass and add
     * all the indexes which have this field in it's fields list to a Collection
     * @return Collection of all the DatastoreSchemaIndex on this field
     */
    public Collection findIndexesOnField();
}
