/*
 * Reads, writes and encodes boolean[] fields as one dynamic array, with an optional whole-field
 * null flag.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class BooleanPrimitiveArrayTranscriber extends AbstractTranscriber {

    final DynamicType NULL = new DynamicType(null, (byte) 11);

    public BooleanPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The null-elements flag is fixed at false because a boolean[] cannot hold null elements.
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 8);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // Without the synthetic null field the stored array is always returned, never null.
        return _hasNullSyntheticField && obj.readNullField(field) ? null : obj.readDynamicTypeAsBooleanArray(field);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // value is replaced by what the inherited overload returns after checking against
        // boolean[].class, and that result is cast and written.
        value = writeObject(obj, field, value, boolean[].class);
        obj.writeDynamicType(field, (boolean[]) value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, boolean[].class);
        // The utf8 flag has no effect here; a null value encodes as EMPTY_BYTE_ARRAY.
        return value != null ? DynamicType.toBytes((boolean[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
