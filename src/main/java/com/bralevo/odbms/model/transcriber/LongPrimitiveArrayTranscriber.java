/*
 * Maps long[] fields to and from the datastore and to raw bytes, with null handled only for the
 * whole array.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

public final class LongPrimitiveArrayTranscriber extends AbstractTranscriber {
    public LongPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Passes false where the object-array transcribers pass their null-elements flag, since a
        // long[] has no null elements.
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(final DatastoreObject obj, final DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        return obj.readDynamicTypeAsLongArray(field);
    }

    public final void writeObject(final DatastoreObject obj, final DatastoreSchemaField field, Object value) {
        // The array stored is the one the inherited writeObject returns, which replaces the
        // caller's argument.
        value = writeObject(obj, field, value, long[].class);
        obj.writeDynamicType(field, (long[])value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
    	check(value, long[].class);
    	// A null array becomes the shared empty byte array; utf8 plays no part.
    	return value != null ? DynamicType.toBytes((long[])value) : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
