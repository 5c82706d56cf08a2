package com.bralevo.odbms.model;

import java.util.List;

/**
 * An index on fields of a schema class.
 */
public interface SchemaIndex {

    /**
     * The name of the index, or null if it has none.
     */
    String getIndexName();

    SchemaIndexType getIndexType();

    SchemaClass getIndexedSchemaClass();

    /**
     * The SchemaFields of the index, in index order.
     */
    List getIndexedSchemaFields();
}
