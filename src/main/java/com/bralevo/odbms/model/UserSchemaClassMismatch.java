package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

import java.util.Arrays;

/**
 * A mismatch between a user schema class and its datastore counterpart, detailed by its code.
 */
public final class UserSchemaClassMismatch implements SchemaMismatch {

    public static final int NAME_MISMATCH = 1;
    /** The datastore class lacks the status bit 0x800 of classes defined by clients. */
    public static final int STATUS_MISMATCH = 2;
    public static final int AUXINFO_MISMATCH = 3;
    public static final int AUXOBJ_MISMATCH = 4;
    public static final int DEFVAL_MISMATCH = 5;
    public static final int STORLEN_MISMATCH = 6;
    /** A superclass of the datastore class is missing in the user class. */
    public static final int USER_CLASS_MISSING_SUPERCLASS_MISMATCH = 7;
    /** A superclass of the user class is missing in the datastore class. */
    public static final int DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH = 8;
    /** A field of the datastore class is missing in the user class. */
    public static final int USER_CLASS_MISSING_FIELD_MISMATCH = 9;
    /** A field of the user class is missing in the datastore class. */
    public static final int DATASTORE_CLASS_MISSING_FIELD_MISMATCH = 10;
    /** An index differs, or is missing on one side. */
    public static final int INDEX_MISMATCH = 13;
    public static final int INDEX_NAME_MISMATCH = 14;

    /**
     * The names of the compared attributes, by code.
     */
    private static final String[] ATTRIBUTE_NAMES = {
        null, "name", "status", "auxinfo", "auxobj", "defval", "storlen"};

    private final int _code;
    private final DatastoreSchemaClass _datastoreClass;
    private final UserSchemaClass _userClass;
    private final Object _cause;
    private final Object[] _values;

    /**
     * For the codes that compare values: values[0] is the datastore side and values[1] the user
     * side.
     */
    UserSchemaClassMismatch(int code, DatastoreSchemaClass datastoreClass, UserSchemaClass userClass, Object[] values) {
        _code = code;
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        _cause = null;
        _values = values;
    }

    /**
     * For the codes of a missing superclass or field: the cause is what is missing.
     */
    UserSchemaClassMismatch(int code, DatastoreSchemaClass datastoreClass, UserSchemaClass userClass, Object cause) {
        _code = code;
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        _cause = cause;
        _values = null;
    }

    public int getCode() {
        return _code;
    }

    public String toString() {
        switch (_code) {
            case USER_CLASS_MISSING_SUPERCLASS_MISMATCH:
                return message("MISSING_SUPERCLASS", new Object[]{_cause, _datastoreClass, _userClass});
            case DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH:
                return message("MISSING_SUPERCLASS", new Object[]{_cause, _userClass, _datastoreClass});
            case USER_CLASS_MISSING_FIELD_MISMATCH:
                return message("MISSING_FIELD", new Object[]{_cause, _datastoreClass, _userClass});
            case DATASTORE_CLASS_MISSING_FIELD_MISMATCH:
                return message("MISSING_FIELD", new Object[]{_cause, _userClass, _datastoreClass});
            case INDEX_MISMATCH:
                return message("INDEX_MISMATCH", new Object[]{_values[0], _values[1], _userClass});
            case INDEX_NAME_MISMATCH:
                return message("INDEX_NAME_MISMATCH", new Object[]{_values[0], _values[1]});
            default:
                return message("CLASS_MISMATCH", new Object[]{ATTRIBUTE_NAMES[_code], _datastoreClass,
                    text(_values[0]), _userClass, text(_values[1])});
        }
    }

    private static String message(String key, Object[] args) {
        return ExceptionCommon.getMessage(UserSchemaMismatchException.class, key, args);
    }

    /**
     * Byte arrays are shown by their elements.
     */
    private static String text(Object value) {
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
    }
}
