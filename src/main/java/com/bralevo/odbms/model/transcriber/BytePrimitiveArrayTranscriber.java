/*
 * Reads, writes and encodes byte[] fields as a single dynamic value, with an optional whole-field
 * null flag.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class BytePrimitiveArrayTranscriber extends AbstractTranscriber {

    public BytePrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The null-elements flag is fixed at false because a byte[] cannot hold null elements.
        super(hasNullSyntheticField, false, useDefaultAsNull, -1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // Returns null only under the synthetic null flag; otherwise the stored value is turned
        // into a byte[] by asByteArray.
        return _hasNullSyntheticField && obj.readNullField(field) ? null : obj.readDynamicType(field).asByteArray();
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // value is replaced by what the inherited overload returns after checking against
        // byte[].class, and that result is written.
        value = writeObject(obj, field, value, byte[].class);
        obj.writeDynamicType(field, (byte[]) value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, byte[].class);
        // The utf8 flag is ignored; a null value encodes as EMPTY_BYTE_ARRAY.
        return value != null ? DynamicType.toBytes((byte[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
