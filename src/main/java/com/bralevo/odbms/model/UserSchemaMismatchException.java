package com.bralevo.odbms.model;

import java.util.Iterator;

/**
 * Thrown by SchemaEditor.define when the user schema doesn't match the datastore schema. Its
 * message tells each mismatch on a line of its own.
 */
public class UserSchemaMismatchException extends ModelException {

    private final UserSchemaMismatchCollection _mismatches;

    public UserSchemaMismatchException(UserSchemaMismatchCollection mismatches) {
        super("SCHEMA_MISMATCH", new Object[]{toString(mismatches)});
        _mismatches = mismatches;
    }

    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }

    private static String toString(UserSchemaMismatchCollection mismatches) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = mismatches.iterator(); iter.hasNext();) {
            buffer.append('\n').append(iter.next());
        }
        return buffer.toString();
    }
}
