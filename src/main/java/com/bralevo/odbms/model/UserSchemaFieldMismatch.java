package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

/**
 * <code>UserSchemaFieldMismatch</code> represents a mismatch between
 * the definition of a field in the user schema and its datastore counterpart.
 * All mismatches are detailed by their codes which indicate the cause of
 * mismatch.
 */
public final class UserSchemaFieldMismatch implements SchemaMismatch {

    /** Mismatch code for a field name mismatch. */
    public static final int NAME_MISMATCH = 1;

    /** Mismatch code for a mismatch of field's owning class. */
    public static final int OWNING_CLASS_MISMATCH = 2;

    /** Mismatch code for a mismatch of member status definitions. */
    public static final int STATUS_MISMATCH = 3;

    /** Mismatch code for a mismatch of auxiliary information. */
    public static final int AUXINFO_MISMATCH = 4;

    /** Mismatch code for a mismatch of auxiliary object information. */
    public static final int AUXOBJ_MISMATCH = 5;

    /** Mismatch code for a mismatch of initial value definitions. */
    public static final int INITVAL_MISMATCH = 6;

    /** Mismatch code for a storage length mismatch. */
    public static final int STORLEN_MISMATCH = 7;

    /** Mismatch code for a replication factor mismatch. */
    public static final int REPFACTOR_MISMATCH = 8;

    /** Mismatch code for an attribute <i>id</i> mismatch. */
    public static final int ATTRID_MISMATCH = 9;

    /** Mismatch code for a field's domain mismatch. */
    public static final int DOMAIN_MISMATCH = 10;

    /** Mismatch code for a list <i>offset</i> definition mismatch. */
    public static final int OFFSET_MISMATCH = 11;

    /** Mismatch code for a missing user class aggregate field. */
    public static final int USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH = 12;

    /**
     * Mismatch code for a missing user datastore class aggregate field.
     */
    public static final int DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH = 13;

    /**
     * Mismatch code for a missing user class synthetic attribute.
     */
    public static final int USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH = 14;

    /**
     * Mismatch code for a missing user datastore class synthetic attribute.
     */
    public static final int DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH = 15;

    /**
     * Mismatch code for field's inheritance definition mismatch.
     */
    public static final int FIELD_INHERITANCE_MISMATCH = 16;


    /** The code representing this mismatch. */
    private final int _code;

    /** Indicates whether this mismatched item has been compensated. */
    private boolean _isCompensated;

    /**
     * Strings describing attribute names for different mismatches
     * (field definitions).
     */
    private static String[] ATTRIBUTE_NAMES = new String[]{
        null, "name", "classid", "status", "auxinfo", "auxobj",
        "initval", "storlen", "repfactor", "attrid",
        "domain", "offset", "index"};

    /** The datastore field representing the left side of mismatch. */
    private final DatastoreSchemaField _datastoreField;

    /** The user field representing the right side of mismatch. */
    private final UserSchemaField _userField;

    /**
     * The cause of mismatch for use in situations when no comparison objects
     * are available.
     */
    private final Object _cause;

    /**
     * Comparison objects containing the values that cause a mismatch.
     */
    private final Object[] _values;

    /**
     * Constructor for comparison mismatches. For those codes toString reads values[0] as the
     * datastore side and values[1] as the user side, so values needs at least two entries. A plain
     * null fourth argument selects this constructor, since Object[] is more specific than Object.
     */
    UserSchemaFieldMismatch(
        int code,
        DatastoreSchemaField datastoreField,
        UserSchemaField userField,
        Object[] values) {
        _code = code;
        _datastoreField = datastoreField;
        _userField = userField;
        _cause = null;
        _values = values;
    }

    /**
     * Constructor for the missing aggregate and missing synthetic field codes. Their toString
     * calls cause.toString(), so cause must not be null for them. An Object[] passed as the cause
     * selects the other constructor instead.
     */
    UserSchemaFieldMismatch(
        int code,
        DatastoreSchemaField datastoreField,
        UserSchemaField userField,
        Object cause) {
        _code = code;
        _datastoreField = datastoreField;
        _userField = userField;
        _cause = cause;
        _values = null;
    }

    /**
     * Returns the user schema field involved in this mismatch.
     */
    public UserSchemaField getUserField() {
        return _userField;
    }

    /**
     * Returns the datastore schema field involved in this mismatch.
     */
    public DatastoreSchemaField getDatastoreField() {
        return _datastoreField;
    }

    /**
     * Returns the cause of mismatch for use in situations when no comparison
     * objects are available.
     */
    public Object getCause() {
        return _cause;
    }

    /**
     * Returns the comparison values involved in this mismatch, if any.
     */
    public Object[] getValues() {
        return _values;
    }

    /**
     * Returns the code representing this mismatch.
     */
    public final int getCode() {
        return _code;
    }

    /**
     * Sets the flag indicating whether this mismatch was compensated for.
     */
    public final void setCompensated(boolean b) {
        _isCompensated = b;
    }

    /**
     * Returns <b>true</b> if this mismatch has been compensated,
     * <b>false</b> otherwise.
     */
    public final boolean isCompensated() {
        return _isCompensated;
    }

    /**
     * Returns the human readable description of this mismatch.
     */
    public String toString() {
        switch (_code) {
            case NAME_MISMATCH:
            case STATUS_MISMATCH:
            case AUXINFO_MISMATCH:
            case AUXOBJ_MISMATCH:
            case INITVAL_MISMATCH:
            case STORLEN_MISMATCH:
            case REPFACTOR_MISMATCH:
            case ATTRID_MISMATCH:
            case DOMAIN_MISMATCH:
            case OFFSET_MISMATCH:
                // ATTRIBUTE_NAMES is indexed by the code itself, so its order must follow the code
                // numbers. Slot 0 is null because codes start at 1. OWNING_CLASS_MISMATCH has its
                // own message below and does not use the array.
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "FIELD_MISMATCH",
                    new Object[]{
                        //NOI18N
                        ATTRIBUTE_NAMES[_code],
                        _datastoreField.toString(), _values[0],
                        _userField.toString(),
                        _values[1]});
            case OWNING_CLASS_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "OWNING_CLASS_MISMATCH",
                    new Object[]{
                        //NOI18N
                        _datastoreField.toString(),
                        _values[0], _userField.toString(),
                        _values[1]});
            // Both missing-aggregate codes share one message key and differ only in argument
            // order. Here the datastore field comes before the user field; in the next case the
            // user field comes first. The synthetic-field pair below follows the same pattern.
            case USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "MISSING_AGGREGATE_FIELD",
                    new Object[]{
                        //NOI18N
                        _cause.toString(), _datastoreField.toString(),
                        _userField.toString()});
            case DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "MISSING_AGGREGATE_FIELD",
                    new Object[]{
                        //NOI18N
                        _cause.toString(), _userField.toString(),
                        _datastoreField.toString()});
            case USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "MISSING_SYNTHETIC_FIELD",
                    new Object[]{
                        //NOI18N
                        _cause.toString(), _datastoreField.toString(),
                        _userField.toString()});
            case DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "MISSING_SYNTHETIC_FIELD",
                    new Object[]{
                        //NOI18N
                        _cause.toString(), _userField.toString(),
                        _datastoreField.toString()});
            case FIELD_INHERITANCE_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    "FIELD_INHERITANCE_MISMATCH",
                    new Object[]{
                        //NOI18N
                        _datastoreField.toString(),
                        _values[0], _userField.toString(),
                        _values[1]});
        }
        // A code outside 1 to 16 produces null rather than a message.
        return null;
    }

    /**
     * Used to compare this mismatched user field with another object.
     *
     * @param o the object to test
     * @return <b>true</b> if <i>o</i> is a UserSchemaFieldMismatch instance
     * with the same code, fields, cause and values as this mismatch,
     * <b>false</b> otherwise
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof UserSchemaFieldMismatch) {
            UserSchemaFieldMismatch m = (UserSchemaFieldMismatch) o;
            // The datastore and user fields must be non-null here; cause and values are compared
            // in a null-tolerant way.
            return _code == m._code
                && _datastoreField.equals(m._datastoreField)
                && _userField.equals(m._userField)
                && (_cause == null && m._cause == null
                || _cause != null && _cause.equals(m._cause))
                && matchValues(_values, m._values);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Cause and values are left out of the hash. Equal mismatches still hash alike, because
        // equals also requires an equal code and equal fields. The user field adds only the hash
        // of its simple name.
        return _code ^ _datastoreField.hashCode() ^ _userField.hashCode();
    }

    /**
     * Two null arrays match each other and nothing else. Otherwise the lengths must agree and each
     * pair of elements must match in order.
     */
    private boolean matchValues(
        Object[] value1,
        Object[] value2) {
        if (value1 == null && value2 == null) {
            return true;
        } else if (value1 == null && value2 != null) {
            return false;
        } else if (value1 != null && value2 == null) {
            return false;
        } else if (value1.length != value2.length) {
            return false;
        }
        for (int i = 0; i < value1.length; i++) {
            if (!matchValue(value1[i], value2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls match. An element that is itself an array compares by reference, since arrays
     * inherit Object.equals.
     */
    private boolean matchValue(Object value1, Object value2) {
        if (value1 == null && value2 == null) {
            return true;
        } else if (value1 == null && value2 != null) {
            return false;
        } else if (value1 != null && value2 == null) {
            return false;
        }
        return value1.equals(value2);
    }
}
