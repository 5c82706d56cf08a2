package com.bralevo.core.metadata;

/**
 * The categories of persistent fields and their names.
 */
public final class MDStaticUtils {

    /** A value that is not a persistent object. */
    public static final int CATEGORY_SIMPLE = 4;
    /** A reference to a persistent object. */
    public static final int CATEGORY_REF = 5;
    public static final int CATEGORY_COLLECTION = 7;
    public static final int CATEGORY_ARRAY = 8;
    public static final int CATEGORY_MAP = 9;

    private static final String[] NAMES = {"SIMPLE", "REF", "POLYREF", "COLLECTION", "ARRAY", "MAP", "EXTERNALIZED"};

    private MDStaticUtils() {
    }

    public static String toCategoryString(int category) {
        return category >= 4 && category <= 10 ? NAMES[category - 4] : "UNKNOWN(" + category + ")";
    }
}
