/*
 * Moves Character values between Java and a datastore object's 2-byte short slot, and gives them
 * as 2 big-endian bytes for toBytes. readObject returns null only when the null flag is on and the
 * object reports the field null; otherwise a stored null comes back as char 0.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for Character, stored in 2 bytes.
 */
final class CharacterTranscriber extends AbstractTranscriber {

    CharacterTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        return _hasNullSyntheticField && obj.readNullField(field) ? null : new Character((char) obj.readShort(field));
    }

    /**
     * A null value is stored as char 0.
     */
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Character.class);
        obj.writeShort(field, value == null ? 0 : (short) ((Character) value).charValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Character.class);
        return value != null ? NetObject.toBytes((short) ((Character) value).charValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
