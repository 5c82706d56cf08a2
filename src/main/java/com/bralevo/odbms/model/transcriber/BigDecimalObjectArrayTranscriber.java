/*
 * Stores BigDecimal arrays as lists of strings and parses each element back with toBigDecimal.
 * Because allocate never returns null, reads always take the Object[] path.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;

final class BigDecimalObjectArrayTranscriber extends AbstractStringObjectArrayTranscriber {
    
    public BigDecimalObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultValueAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultValueAsNull);
        
        // Only operators 0 and 1 are enabled.
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String asString) {
        // A null or empty string becomes zero here, but elements flagged in the nulls field never
        // reach this method.
        return BigDecimalTranscriber.toBigDecimal(asString);
    }

    Object[] allocate(int len) {
        return new BigDecimal[len];
    }
}
