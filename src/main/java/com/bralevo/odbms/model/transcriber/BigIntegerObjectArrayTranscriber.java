/*
 * Reads BigInteger[] values through the string-based array superclass, supplying the element
 * conversion and the array type.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigInteger;

final class BigIntegerObjectArrayTranscriber extends AbstractStringObjectArrayTranscriber {

    public BigIntegerObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
                                            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        // Enables query operators 0 and 1 in the inherited SUPPORTED_QUERY_OPERATORS.
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String str) {
        // Each stored string becomes a BigInteger via BigIntegerTranscriber.toBigInteger.
        return BigIntegerTranscriber.toBigInteger(str);
    }

    Object[] allocate(int len) {
        // Gives the result array the runtime type BigInteger[] rather than Object[].
        return new BigInteger[len];
    }

}
