package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * Base class for the transcribers of types stored as a string: the text of represent, read back
 * by convert.
 */
abstract class AbstractStringTranscriber extends AbstractTranscriber {

    private final Class _type;

    AbstractStringTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull, Class type) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 3);
        _type = type;
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return convert(obj.readDynamicType(field).asString(field.isUTF8()));
    }

    /**
     * A null value is stored as the text of represent(null), the empty value by default.
     */
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        value = writeObject(obj, field, value, _type);
        obj.writeDynamicType(field, DynamicType.toBytes(represent(value), field.isUTF8()));
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, _type);
        return value != null ? DynamicType.toBytes(represent(value), utf8) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * The value of the stored text, which is null for the empty value.
     */
    abstract Object convert(String asString);

    String represent(Object value) {
        return value == null ? null : value.toString();
    }
}
