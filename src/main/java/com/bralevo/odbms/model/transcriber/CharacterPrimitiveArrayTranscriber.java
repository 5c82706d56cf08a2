/*
 * Reads, writes and encodes char[] fields as one dynamic value, with an optional whole-field null
 * flag.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

final class CharacterPrimitiveArrayTranscriber extends AbstractTranscriber {

    public CharacterPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The null-elements flag is fixed at false because a char[] cannot hold null elements.
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // Without the synthetic null field the stored char array is always returned.
        return _hasNullSyntheticField && obj.readNullField(field) ? null : obj.readDynamicTypeAsCharArray(field);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // value is replaced by what the inherited overload returns after checking against
        // char[].class, and that result is cast and written.
        value = writeObject(obj, field, value, char[].class);
        obj.writeDynamicType(field, (char[]) value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, char[].class);
        // The utf8 flag does not change the encoding; a null value gives EMPTY_BYTE_ARRAY.
        return value != null ? DynamicType.toBytes((char[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
