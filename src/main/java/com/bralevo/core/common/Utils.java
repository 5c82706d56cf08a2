package com.bralevo.core.common;

/**
 * Small helpers shared by the bindings.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isStringEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The boxed value of i.
     */
    public static Integer IntegerValue(int i) {
        return Integer.valueOf(i);
    }
}
