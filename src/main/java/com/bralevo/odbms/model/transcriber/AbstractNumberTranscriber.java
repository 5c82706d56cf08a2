package com.bralevo.odbms.model.transcriber;

/**
 * Base class for the transcribers of integer numbers. Their values are compared in queries as
 * integers.
 */
abstract class AbstractNumberTranscriber extends AbstractTranscriber {

    AbstractNumberTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
    }
}
