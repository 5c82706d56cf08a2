package com.bralevo.odbms.net;

/**
 * The type codes of query literals.
 */
public final class Types {

    private Types() {
    }

    /**
     * The query type code of a DynamicType element type code: 10 for LOIDs (0), 5 for the chars
     * of a string (1), 3 for 2-byte chars (5); the other codes stay as they are.
     */
    public static int smTypeCode(byte typeCode) {
        switch (typeCode) {
            case 0:
                return 10;
            case 1:
                return 5;
            case 5:
                return 3;
            default:
                return typeCode;
        }
    }
}
