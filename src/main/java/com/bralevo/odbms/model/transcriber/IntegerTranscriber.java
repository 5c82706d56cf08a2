/*
 * Stores one integer field as an int and accepts any Number on write. Both writeObject and toBytes
 * narrow the value through intValue(). A null value is written as 0, so only the null synthetic
 * field, when enabled, tells null apart from zero.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class IntegerTranscriber extends AbstractNumberTranscriber {

    public IntegerTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;
        else
            return new Integer(obj.readInt(field));
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // intValue() narrows silently. For example, Double 2.9 becomes 2, and Long 4294967297
        // becomes 1.
        obj.writeInt(field, value == null ? 0 : ((Number)value).intValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        // A null value gives an empty byte array, while a non-null one is encoded as its narrowed
        // int.
        return value != null ? NetObject.toBytes(((Number)value).intValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
