/*
 * A single shared instance, reached through get, loads classes by name with Class.forName.
 */
package com.bralevo.core.util.classhelper;

/**
 * Loads classes by name.
 */
public class ClassHelper {

    private static final ClassHelper INSTANCE = new ClassHelper();

    public static ClassHelper get() {
        return INSTANCE;
    }

    /**
     * As Class.forName(name, initialize, loader).
     */
    public Class classForName(String name, boolean initialize, ClassLoader loader)
            throws ClassNotFoundException {
        // Static initializers run only when initialize is true.
        return Class.forName(name, initialize, loader);
    }
}
