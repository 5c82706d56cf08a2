/*
 * Maps a float[] field directly to a dynamic-type float array. No null-elements field is used,
 * because primitive floats cannot be null. A null array is told apart from stored data only
 * through the whole-field null synthetic field.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class FloatPrimitiveArrayTranscriber extends AbstractTranscriber {

    public FloatPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 2);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // When the null flag is not set, the array from readDynamicTypeAsFloatArray is returned
        // unchanged.
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;
        else
            return obj.readDynamicTypeAsFloatArray(field);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The inherited writeObject's return value replaces the argument, and that returned value
        // is what gets stored.
        value = writeObject(obj, field, value, float[].class);
        obj.writeDynamicType(field, (float[])value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, float[].class);
        // A null array gives an empty byte array rather than null.
        return (value != null) ? DynamicType.toBytes((float[])value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
