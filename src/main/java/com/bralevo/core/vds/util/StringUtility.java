package com.bralevo.core.vds.util;

/**
 * String helpers of the VDS binding.
 */
public final class StringUtility {

    private StringUtility() {
    }

    /**
     * True if every character is below 128.
     */
    public static boolean isASCII(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 128) {
                return false;
            }
        }
        return true;
    }
}
