package com.bralevo.odbms.model;

/**
 * A class or field of a datastore schema, which is an object of the datastore.
 */
public interface DatastoreSchemaObject {

    long getLOID();

    /**
     * The type code of this class, or of this field's values, in queries.
     */
    int getQueryTypeCode();
}
