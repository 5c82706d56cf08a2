/*
 * Reads and writes many-valued associations as long[] held in a dynamic field. Two shared
 * instances differ only in whether a null flag field is used. Query literals are a big-endian int
 * 10, the element count, then the toBytes output.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

/**
 * Transcriber for associations represented by arrays of longs.
 */
public class AssociationArrayTranscriber extends AbstractTranscriber {

    public final static AssociationArrayTranscriber singletonWithNullSyntheticField =
            new AssociationArrayTranscriber(true);
    public final static AssociationArrayTranscriber singleton =
            new AssociationArrayTranscriber(false);

    final DynamicType NULL;

    protected AssociationArrayTranscriber(boolean hasNullSyntheticField) {
        // Literal type 6 and component type 4; default-as-null is true, so the base writeObject
        // never rejects null.
        super(hasNullSyntheticField, false, true,
                6, 4);
        NULL = new DynamicType(null, (byte) 0);

        // Only operators 0 and 1 are enabled.
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);

    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicTypeAsLongArray(field);
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        value = writeObject(obj, field, value, long[].class);
        obj.writeDynamicType(field, (long[]) value);
    }

    public byte[] toBytes(Object value, boolean utf8) {
        check(value, long[].class);
        // Null encodes as DynamicType.EMPTY_BYTE_ARRAY; otherwise the long[] is passed to
        // DynamicType.toBytes.
        return value != null ? DynamicType.toBytes((long[]) value) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, long[].class);

        // query literal: type code, number of elements, then the element bytes
        int size = value != null ? ((long[]) value).length : 0;

        // raw bytes
        byte[] elems;
        // The count comes from the array itself, so a null value gives a count of 0 followed by
        // the empty encoding.
        elems = toBytes(value, utf8);

        // 4 bytes type code + 4 bytes element count + elements
        int length = 4 + 4 + elems.length;
        // Length is the two 4-byte header ints plus the element bytes, so the literal is always 8
        // bytes longer than toBytes.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.position(0);

        // the literal type code
        buffer.putInt(10);
        // the number of elements
        buffer.putInt(size);

        buffer.put(elems);

        return buffer.array();
    }
}
