/*
 * Stores String values as their text; convert returns the read text as is, so an empty stored
 * value reads as null. Queries allow operator codes 0 and 1.
 */
package com.bralevo.odbms.model.transcriber;

/**
 * Transcriber for String.
 */
final class StringTranscriber extends AbstractStringTranscriber {

    StringTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, String.class);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String asString) {
        return asString;
    }
}
