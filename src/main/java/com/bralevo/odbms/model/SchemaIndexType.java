package com.bralevo.odbms.model;

/**
 * The type of an index.
 */
public enum SchemaIndexType {

    /** An index whose values may repeat. */
    INDEX,

    /** An index whose values are unique. */
    UNIQUE_INDEX;

    /**
     * The mask of the type in the index RPCs and in a field's status: 1 for INDEX, 2 for
     * UNIQUE_INDEX.
     */
    public static int encodeIndexFlags(SchemaIndexType type) {
        return type.ordinal() + 1;
    }

    /**
     * The type of a mask given by encodeIndexFlags.
     */
    static SchemaIndexType decodeIndexFlags(int mask) {
        return values()[mask - 1];
    }
}
