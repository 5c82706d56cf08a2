package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;

import java.util.BitSet;

/**
 * Converts the values of a field between their Java form and their form in a datastore object.
 */
public interface Transcriber {

    Object readObject(DatastoreObject obj, DatastoreSchemaField field);

    /**
     * @throws TranscriberException if the field can't hold the value
     */
    void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value);

    /**
     * The value as stored.
     */
    byte[] toBytes(Object value, boolean utf8);

    /**
     * The value as a query literal.
     */
    byte[] toQueryLiteral(Object value, boolean utf8);

    int getQueryLiteralType();

    int getQueryComponentType();

    /**
     * The codes of the query operators the values support.
     */
    BitSet getSupportedQueryOperators();
}
