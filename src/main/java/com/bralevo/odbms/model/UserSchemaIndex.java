package com.bralevo.odbms.model;

/**
 * An index of a user schema class, made by UserSchemaClass.newIndex.
 */
public final class UserSchemaIndex extends AbstractSchemaIndex {

    UserSchemaIndex(UserSchemaClass cls, UserSchemaField field, SchemaIndexType type) {
        indexedClass = cls;
        indexType = type;
        setFields(new SchemaField[]{field});
    }
}
