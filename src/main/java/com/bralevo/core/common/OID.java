package com.bralevo.core.common;

/**
 * The identity of a persistent object, as the bindings hand it around.
 */
public interface OID {

    /**
     * The LOID of the object.
     */
    long getLongPrimaryKey();
}
