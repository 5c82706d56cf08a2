package com.bralevo.odbms.model.transcriber;

import java.math.BigInteger;

/**
 * Transcriber for BigInteger, stored as its decimal text.
 */
final class BigIntegerTranscriber extends AbstractStringTranscriber {

    BigIntegerTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, BigInteger.class);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String asString) {
        return toBigInteger(asString);
    }

    /**
     * Null and empty text read as zero. Any other text must parse as a BigInteger, or a
     * NumberFormatException is thrown.
     */
    static Object toBigInteger(String asString) {
        return asString != null && asString.length() > 0 ? new BigInteger(asString) : BigInteger.ZERO;
    }
}
