/*
 * Maps an int[] field directly to a dynamic-type int array. No per-element null tracking is
 * needed, because primitive ints cannot be null. A null array is recoverable only through the
 * whole-field null synthetic field.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class IntegerPrimitiveArrayTranscriber extends AbstractTranscriber {

    public IntegerPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // When the null flag is not set, readDynamicTypeAsIntArray's result is returned unchanged.
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;
        else
            return obj.readDynamicTypeAsIntArray(field);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The value returned by the inherited writeObject replaces the argument, and it is that
        // value that gets written.
        value = writeObject(obj, field, value, int[].class);
        obj.writeDynamicType(field, (int[])value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, int[].class);
        // A null array gives an empty byte array rather than null.
        return value != null ? DynamicType.toBytes((int[])value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
