package com.bralevo.odbms.model;

/**
 * An index as a datastore holds it.
 */
public interface DatastoreSchemaIndex extends SchemaIndex {
}
