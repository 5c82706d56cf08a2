/*
 * Moves Double values between Java and a datastore object's 8-byte long slot, which holds the IEEE
 * bit pattern, and gives them as 8 big-endian bytes for toBytes. writeObject and toBytes take any
 * Number through doubleValue, so an Integer 3 is stored as 3.0 and reads back as a Double.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for Double, stored as the 8 bytes of an IEEE double. Any Number is accepted and
 * converted with doubleValue.
 */
final class DoubleTranscriber extends AbstractTranscriber {

    DoubleTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 2);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // longBitsToDouble undoes the doubleToLongBits of writeObject, so every finite value and
        // both infinities read back exactly as written.
        return _hasNullSyntheticField && obj.readNullField(field) ? null : new Double(Double.longBitsToDouble(obj.readLong(field)));
    }

    /**
     * A null value is stored as 0.
     */
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        obj.writeLong(field, Double.doubleToLongBits(value == null ? 0 : ((Number) value).doubleValue()));
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(Double.doubleToLongBits(((Number) value).doubleValue())) : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
