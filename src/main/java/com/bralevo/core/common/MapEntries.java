package com.bralevo.core.common;

/**
 * The contents of a map as two parallel arrays; for persistent keys or values the array is an
 * OID[].
 */
public class MapEntries {

    public Object[] keys;
    public Object[] values;

    public MapEntries(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }
}
