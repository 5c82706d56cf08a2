package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;

/**
 * Adds the datastore view to SchemaClass: field lookup that includes inherited, synthetic and
 * timestamp fields, instance creation, and index lookup.
 */
public interface DatastoreSchemaClass extends SchemaClass, DatastoreSchemaObject {

    /** Get super classes that are classes or interfaces. */
    public DatastoreSchemaClass[] getSuperClasses();

    /** Get any classes that extend this one. */
    public long[] getSubClasses();

    /**
     * Get all declared user fields in this class.
     */
    public DatastoreSchemaField[] getDeclaredFields();

    /** Get all user fields for this class including inherited ones. */
    public DatastoreSchemaField[] getFields();

    /**
     * Get all fields in this class including synthetic and timestamp fields.
     * This includes inherited fields.
     */
    public DatastoreSchemaField[] getAllFields();

    /** Get a declared field with the specified name. */
    public DatastoreSchemaField getDeclaredField(String name);

    /** Get a field with the specified name. This will find inherited fields. */
    public DatastoreSchemaField getField(String name);

    /**
     * Find a field called <code>fieldName</code> in a class or an
     * inherited class called <code>declaringClassName</code>.
     */
    public DatastoreSchemaField getField(String declaringClassName, String
            fieldName);

    /**
     * Find any field called <code>name</code> in this class or an inherited
     * class.
     */
    public DatastoreSchemaField findField(String name);

    /**
     * Get index in the field list for a declared field.
     */
    public int indexOf(DatastoreSchemaField field);

    /**
     * Get the timestamp field or <code>null</code> if this class has none.
     */
    public DatastoreSchemaField getTimestampField();

    /**
     * Get the number of dynamic fields. These are the fields that could be
     * modified in a transient instance of the class.
     */
    public int getDynamicFieldCount();

    /** Create a new datastore instance of this class. */
    public DatastoreObject newInstance(DatastoreManager datastore);

    /** This is used to create instances that wrap existing datastore objects. */
    public DatastoreObject getInstance(DatastoreManager datastore, long
            dataLoid, boolean isNew);

    /** Create a new aggregate instance of this class. */
    public DatastoreObject newAggregateInstance(DatastoreManager datastore);

    /**
     * Is this class the same or a sub class of <code>another</code>.
     */
    public boolean isAssignableFrom(DatastoreSchemaClass another);

    /**
     * Is the specified class a subclass of this one (and not just an
     * indirect subclass)
     */
    public boolean isDirectSubclass(DatastoreSchemaClass cls);

    /**
     * The {@link UserSchemaClass} that was created from this object because this object
     * was about to be evolved in the user model. This method returns <code>null</code>
     * if a User Model class wasn't created from this object.
     */
    public UserSchemaClass getUserSchemaClass();

    /**
     * Update the {@link UserSchemaClass} that was created from this object because this object
     * was about to be evolved in the user model.
     */
    public void setUserSchemaClass(UserSchemaClass obj);
  
    /**
     * Get the index defined for the index name.
     * @param indexName
     * @return DatastoreSchemaIndex if one is found for the name else null
     */
    public DatastoreSchemaIndex getIndex(String indexName);
    
    /**
     * Get the index of the given type that is defined on the given field. The system class
     * implementation always returns null.
     */
    public DatastoreSchemaIndex getIndex(DatastoreSchemaField field, SchemaIndexType type);
    
   /**
    * Returns true if the class is an internal class i.e either a systemclass or a
    * primitive wrapper class else returns false
    * @return boolean.
    */
    public boolean isInternal();
}
