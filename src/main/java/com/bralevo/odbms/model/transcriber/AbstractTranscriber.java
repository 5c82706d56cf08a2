/*
 * Holds the settings that every transcriber shares and the checks subclasses run before writing.
 * The settings are the null-field, null-elements-field and default-as-null flags, plus literal and
 * component type codes where -1 means none. readObject, writeObject and toBytes throw until a
 * subclass overrides them. Subclass writes call the protected writeObject helper first, which
 * enforces the null rules, records the null flag and checks the value's class. check does the same
 * class test for encoding.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;

import java.util.BitSet;

/**
 * Base class for transcribers.
 */
public abstract class AbstractTranscriber implements Transcriber {

    private static final String LOGNAME = AbstractTranscriber.class.getName();

    /**
     * Subclass constructors set bits here; the getter returns this instance itself, so callers see
     * the same set. 2008 is only a starting size, since BitSet grows as needed.
     */
    protected final BitSet SUPPORTED_QUERY_OPERATORS = new BitSet(2008);

    // whether the type requires null field
    protected final boolean _hasNullSyntheticField;

    // whether the array type requires nulls field for the array type fields
    protected final boolean _hasNullElementsSyntheticField;

    // whether a null value may be written without a null field
    protected final boolean _useDefaultValueAsNull;

    /**
     * Both codes use -1 for "none", which makes the matching getter throw
     * UnsupportedOperationException.
     */
    protected final int _literalTypeCode;
    protected final int _componentTypeCode;

    public static final boolean IS_DOTNET = false;

    AbstractTranscriber(boolean hasNullSyntheticField,
                        boolean hasNullElementsSyntheticField,
                        boolean useDefaultValueAsNull,
                        final int literalTypeCode) {
        _hasNullSyntheticField = hasNullSyntheticField;
        _hasNullElementsSyntheticField = hasNullElementsSyntheticField;
        _useDefaultValueAsNull = useDefaultValueAsNull;
        _literalTypeCode = literalTypeCode;
        // The four-argument form leaves no component type, so getQueryComponentType throws for
        // such subclasses.
        _componentTypeCode = -1;
    }

    AbstractTranscriber(boolean hasNullSyntheticField,
                        boolean hasNullElementsSyntheticField,
                        boolean useDefaultValueAsNull,
                        final int literalTypeCode, final int componentTypeCode) {
        _hasNullSyntheticField = hasNullSyntheticField;
        _hasNullElementsSyntheticField = hasNullElementsSyntheticField;
        _useDefaultValueAsNull = useDefaultValueAsNull;
        _literalTypeCode = literalTypeCode;
        _componentTypeCode = componentTypeCode;
    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        throw new UnsupportedOperationException();
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        throw new UnsupportedOperationException();
    }

    public byte[] toBytes(Object value, boolean utf8) {
        throw new UnsupportedOperationException();
    }

    public final int getQueryLiteralType() {
        if (_literalTypeCode == -1) {
            throw new UnsupportedOperationException();
        }
        return _literalTypeCode;
    }

    public final int getQueryComponentType() {
        if (_componentTypeCode == -1) {
            throw new UnsupportedOperationException();
        }
        return _componentTypeCode;
    }

    public byte[] toQueryLiteral(Object value, boolean utf8) {
        // Array subclasses override this to add a type and count header in front of the toBytes
        // output.
        return toBytes(value, utf8);
    }

    public final BitSet  getSupportedQueryOperators() {
        return SUPPORTED_QUERY_OPERATORS;
    }

    protected final Object writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value, Class type) {
        // Null passes if either flag is set; for example, with both false, a null value throws
        // NULL_VALUE_NOT_ALLOWED before anything is written.
        if (value == null && !_hasNullSyntheticField && !_useDefaultValueAsNull) {
            throw PackageHelper.logException(LOGNAME, "writeObject", new TranscriberException(
                    "NULL_VALUE_NOT_ALLOWED", new Object[] {field.getName(),
                    SystemSchemaClass.getDomainAsString(field)}));
        }
        // The null flag is written before the class check, so a value of the wrong class has
        // already recorded false here when FIELD_INVALID_DOMAIN is thrown.
        if (_hasNullSyntheticField) {
            obj.writeNullField(field, value == null);
        }
        if (value != null && !type.isInstance(value)) {
            throw PackageHelper.logException(LOGNAME, "writeObject", new TranscriberException(
                    "FIELD_INVALID_DOMAIN", new Object[] {field.getName(),
                    SystemSchemaClass.getDomainAsString(field), value.getClass().getName()}));
        }
        return value;
    }

    protected final void check(Object value, Class type) {
        // Null always passes; the exception is logged under the method name "toBytes" whichever
        // method called check.
        if (value != null && !type.isInstance(value)) {
            throw PackageHelper.logException(LOGNAME, "toBytes", new TranscriberException(
                    "UNSUPPORTED_TYPE", new Object[] {value.getClass().getName()}));
        }
    }

    /**
     * Declared to return Object so a call can sit in a return or expression position, but it
     * always throws.
     */
    static final Object checkPlatform(String message) {
        throw wrongPlatform(message);
    }

    static final RuntimeException wrongPlatform(String message) {
        return new RuntimeException("Unsupported type on this platform : " + message);
    }
}
