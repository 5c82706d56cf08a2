/*
 * Turns a stored string back into a Locale by splitting on underscores, and shares that parsing
 * with LocaleObjectArrayTranscriber through the static toLocale.
 */
package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

final class LocaleTranscriber extends AbstractStringTranscriber {
    private static final char LOCALE_SEPERATOR = '_';

    public LocaleTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, Locale.class);
    SUPPORTED_QUERY_OPERATORS.set(0);
    SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(final String str) {
        return toLocale(str);
    }

    /**
     * Splits only at the first two underscores: "en_US_WIN" gives language en, country US and
     * variant WIN, "en_US" gives en and US, and "en" gives en with an empty country. "a_b_c_d"
     * keeps "c_d" as the variant, and a null string yields null.
     */
    static Object toLocale(final String str) {
        Locale locale = null;
        if (str != null) {
            final int idx1 = str.indexOf(LOCALE_SEPERATOR);
            if (idx1 != -1) {
                String language = str.substring(0, idx1);
                final int idx2 = str.indexOf(LOCALE_SEPERATOR, idx1 + 1);
                if (idx2 != -1) {
                    locale = new Locale(language, str.substring(idx1 + 1, idx2), str.substring(idx2 + 1));
                } else {
                    locale = new Locale(language, str.substring(idx1 + 1));
                }
            } else {
                locale = new Locale(str, "");
            }
        }
        return locale;
    }
}
