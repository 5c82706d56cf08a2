/*
 * Transcribes a single BigDecimal through the string-based base class, turning null or empty
 * stored text into zero.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;
import java.math.BigInteger;

final class BigDecimalTranscriber extends AbstractStringTranscriber {

    /**
     * Zero with scale 0, returned for missing text.
     */
    private static final BigDecimal ZERO = new BigDecimal(new BigInteger("0", 10));
    
    public BigDecimalTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultValueAsNull) {
        super(hasNullSyntheticField, useDefaultValueAsNull, BigDecimal.class);
        
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String asString) {
        return toBigDecimal(asString);
    }

    static Object toBigDecimal(String asString) {
        // Null or empty text gives ZERO; other text goes to the BigDecimal(String) constructor,
        // which throws NumberFormatException if the text is not a valid number.
        if (asString != null && asString.length() > 0) {
            return new BigDecimal(asString);
        } else {
            return ZERO;
        }
    }
}
