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

    private static final String[] NAMES = {"SIMPLE", "REF", null, "COLLECTION", "ARRAY", "MAP"};

    private MDStaticUtils() {
    }

    public static String toCategoryString(int category) {
        String name = category >= CATEGORY_SIMPLE && category <= CATEGORY_MAP ? NAMES[category - CATEGORY_SIMPLE] : null;
        return name != null ? name : "UNKNOWN(" + category + ")";
    }
}
