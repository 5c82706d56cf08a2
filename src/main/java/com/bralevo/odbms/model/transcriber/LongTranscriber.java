/*
 * Stores a single long or Long and reads it back boxed, accepting any Number on write.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

public final class LongTranscriber extends AbstractNumberTranscriber {
    public LongTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    public final Object readObject(final DatastoreObject obj, final DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        return new Long(obj.readLong(field));
    }

    public final void writeObject(final DatastoreObject obj, final DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // Any Number is narrowed with longValue, so 3.9 is stored as 3; null is stored as 0, and
        // only a set null field, checked in readObject, brings it back as null.
        obj.writeLong(field, value == null ? 0 : ((Number)value).longValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
    	check(value, Number.class);
    	return value == null ? DynamicType.EMPTY_BYTE_ARRAY : NetObject.toBytes(((Number)value).longValue());
    }
}
