package com.bralevo.odbms.model;

import java.util.Collection;

/**
 * A class of a schema, defined by a user or held in a datastore.
 */
public interface SchemaClass {

    String getName();

    /**
     * The length of the fixed part of an instance in the datastore.
     */
    int getStorageLength();

    /**
     * Whether the class is a primitive domain, whose fields are atomic.
     */
    boolean isPrimitive();

    /**
     * The indexes defined on this class.
     */
    Collection getClassIndexes();
}
