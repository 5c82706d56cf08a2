/*
 * Handles Locale[] fields through the inherited string-array handling, supplying only how each
 * stored string becomes a Locale and that arrays are allocated as Locale[]; operator bits 0 and 1
 * are turned on in the inherited set.
 */
package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

final class LocaleObjectArrayTranscriber extends AbstractStringObjectArrayTranscriber {
    public LocaleObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    SUPPORTED_QUERY_OPERATORS.set(0);
    SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(final String str) {
        return LocaleTranscriber.toLocale(str);
    }

    Object[] allocate(final int len) {
        return new Locale[len];
    }
}
