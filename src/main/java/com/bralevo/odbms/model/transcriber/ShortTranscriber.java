/*
 * Stores a single short or Short and reads it back boxed, accepting any Number on write.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class ShortTranscriber extends AbstractNumberTranscriber {
    public ShortTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    public final Object readObject(final DatastoreObject obj, final DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        return new Short(obj.readShort(field));
    }

    public final void writeObject(final DatastoreObject obj, final DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // shortValue keeps only the low 16 bits, so an Integer 70000 is stored as 4464; null is
        // stored as 0, and only a set null field, checked in readObject, brings it back as null.
        obj.writeShort(field, value == null ? 0 : ((Number)value).shortValue());
    }

    public final byte[] toBytes(final Object value, final boolean utf8) {
    	check(value, Number.class);
	    return value == null ? DynamicType.EMPTY_BYTE_ARRAY : NetObject.toBytes(((Number)value).shortValue());
    }
}
