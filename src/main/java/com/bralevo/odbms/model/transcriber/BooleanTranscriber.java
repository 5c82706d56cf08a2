/*
 * Transcribes a single Boolean field, storing it as a plain boolean and returning a boxed value on
 * read.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class BooleanTranscriber extends AbstractTranscriber {

    public BooleanTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 8);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // Yields null only when a synthetic null field exists and flags this field; otherwise it
        // always yields a Boolean.
        return _hasNullSyntheticField && obj.readNullField(field) ? null : new Boolean(obj.readBoolean(field));
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        super.writeObject(obj, field, value, Boolean.class);
        // A null value is stored as false, so without the synthetic null field a written null
        // reads back as FALSE.
        obj.writeBoolean(field, value == null ? false : ((Boolean) value).booleanValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Boolean.class);
        // The utf8 flag is ignored; a null value gives EMPTY_BYTE_ARRAY.
        return value != null ? NetObject.toBytes(((Boolean) value).booleanValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
