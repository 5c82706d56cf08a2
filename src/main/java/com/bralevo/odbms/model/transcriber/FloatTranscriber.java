/*
 * Moves Float values between Java and a datastore object's 4-byte int slot, which holds the IEEE
 * bit pattern, and gives them as 4 big-endian bytes for toBytes. Any Number is narrowed by
 * floatValue, so a Double 0.1 reads back as the nearest float and a Double 1e300 as Infinity.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for Float, stored as the 4 bytes of an IEEE float. Any Number is accepted and
 * narrowed with floatValue.
 */
final class FloatTranscriber extends AbstractTranscriber {

    FloatTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 2);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        return _hasNullSyntheticField && obj.readNullField(field) ? null : new Float(Float.intBitsToFloat(obj.readInt(field)));
    }

    /**
     * A null value is stored as 0.
     */
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // floatToIntBits pairs with intBitsToFloat in readObject; a null value writes the bits of
        // 0.0f, which are all zero.
        obj.writeInt(field, Float.floatToIntBits(value == null ? 0 : ((Number) value).floatValue()));
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(Float.floatToIntBits(((Number) value).floatValue())) : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
