package com.bralevo.odbms.model;

/**
 * The primitive domains of atomic fields. Their LOIDs are fixed, with database id 0.
 */
public final class PrimitiveSchemaClass extends AbstractSystemSchemaClass {

    /** A char of a string; a string is a CHAR field of cardinality -1. */
    public static final PrimitiveSchemaClass CHAR = new PrimitiveSchemaClass("char", 10, 1, 5);
    public static final PrimitiveSchemaClass O_BOOL = new PrimitiveSchemaClass("o_bool", 11, 1, 11);
    public static final PrimitiveSchemaClass O_1B = new PrimitiveSchemaClass("o_1b", 12, 1, 2);
    public static final PrimitiveSchemaClass O_2B = new PrimitiveSchemaClass("o_2b", 13, 2, 4);
    /** A 2-byte char. */
    public static final PrimitiveSchemaClass O_U2B = new PrimitiveSchemaClass("o_u2b", 14, 2, 3);
    public static final PrimitiveSchemaClass O_4B = new PrimitiveSchemaClass("o_4b", 15, 4, 6);
    public static final PrimitiveSchemaClass O_8B = new PrimitiveSchemaClass("o_8b", 16, 8, 8);
    public static final PrimitiveSchemaClass O_FLOAT = new PrimitiveSchemaClass("o_float", 17, 4, 14);
    public static final PrimitiveSchemaClass O_DOUBLE = new PrimitiveSchemaClass("o_double", 18, 8, 13);
    public static final PrimitiveSchemaClass O_TIMESTAMP = new PrimitiveSchemaClass("o_timestamp", 19, 8, 17);

    private static final PrimitiveSchemaClass[] ALL = {
        CHAR, O_BOOL, O_1B, O_2B, O_U2B, O_4B, O_8B, O_FLOAT, O_DOUBLE, O_TIMESTAMP
    };

    private final int _queryTypeCode;

    private PrimitiveSchemaClass(String name, long loid, int length, int queryTypeCode) {
        super(name, loid, length, length, 0);
        _queryTypeCode = queryTypeCode;
    }

    public boolean isPrimitive() {
        return true;
    }

    public int getDynamicFieldCount() {
        return 0;
    }

    public int getQueryTypeCode() {
        return _queryTypeCode;
    }

    /**
     * The primitive class of the LOID, or null if the LOID is not one of a primitive class.
     */
    static PrimitiveSchemaClass forLoid(long loid) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i]._loid == loid) {
                return ALL[i];
            }
        }
        return null;
    }
}
