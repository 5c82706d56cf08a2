/*
 * Transcribes a single byte field, accepting any Number on write and returning a Byte on read.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class ByteTranscriber extends AbstractNumberTranscriber {

    public ByteTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // Yields null only when the synthetic null field exists and is set for this field.
        return _hasNullSyntheticField && obj.readNullField(field) ? null : new Byte(obj.readByte(field));
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // Any Number is narrowed by byteValue, so Integer 300 stores 44 (300 - 256); null stores
        // 0.
        obj.writeByte(field, value == null ? (byte) 0 : ((Number) value).byteValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        // Applies the same narrowing as writeObject; utf8 is ignored and null gives
        // EMPTY_BYTE_ARRAY.
        return value != null ? NetObject.toBytes(((Number) value).byteValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
