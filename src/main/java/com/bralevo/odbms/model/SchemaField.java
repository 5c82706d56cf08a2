package com.bralevo.odbms.model;

import com.bralevo.odbms.model.transcriber.Transcriber;

/**
 * A field of a schema class.
 */
public interface SchemaField {

    String getName();

    /**
     * The name of the declaring class and the field name, as in "Order::items".
     */
    String getQualifiedName();

    SchemaClass getDomain();

    /**
     * -1 for a dynamic value, -2 for a list, else the number of elements.
     */
    int getCardinality();

    int getStorageLength();

    byte[] getInitialValue();

    /**
     * The synthetic field of the type, from 1 to 4, or null.
     */
    SchemaField getSyntheticField(int type);

    SchemaField[] getAggregateFields();

    Transcriber getTranscriber();
}
