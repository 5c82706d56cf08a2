/*
 * Stores object arrays in a datastore field as a dynamic value tagged with a fixed type code, and
 * encodes them as raw bytes or as query literals. Subclasses supply the type code and the literal
 * and component type codes. writeObject first runs the base class's checks (null rules, null flag,
 * element type). It then stores either the array or a shared null value, and finally the
 * per-element null flags if that field is enabled. toQueryLiteral reuses toBytes and puts a fixed
 * eight-byte header in front of the result.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.Types;

import java.nio.ByteBuffer;

/**
 * Abstract transcriber for an array of objects stored as a dynamic type.
 */
public abstract class AbstractObjectArrayTranscriber extends AbstractTranscriber {

    /**
     * Tags every dynamic value this instance writes or encodes; toQueryLiteral converts it with
     * Types.smTypeCode for the literal header.
     */
    final byte _typeCode;
    /**
     * Built once per instance with the same type code and written for every null value, so writes
     * of null create no new object.
     */
    final DynamicType NULL;

    public AbstractObjectArrayTranscriber(final boolean hasNullSyntheticField,
                                          final boolean hasNullElementsSyntheticField,
                                          final boolean useDefaultAsNull,
                                          final byte typeCode, final int literalTypeCode) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, literalTypeCode);

        _typeCode = typeCode;
        NULL = new DynamicType(null, _typeCode);
    }

    public AbstractObjectArrayTranscriber(final boolean hasNullSyntheticField,
                                          final boolean hasNullElementsSyntheticField,
                                          final boolean useDefaultAsNull,
                                          final byte typeCode, final int literalTypeCode, final int componentTypeCode) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, literalTypeCode, componentTypeCode);

        _typeCode = typeCode;
        NULL = new DynamicType(null, _typeCode);
    }

    @Override
    public void writeObject(final DatastoreObject obj,
                            final DatastoreSchemaField field,
                            final Object value) {
        // Throws if null is not allowed or the value is not an Object[]; otherwise returns the
        // value unchanged and has already written the null flag when that field exists.
        Object[] array = (Object[]) writeObject(obj, field, value, Object[].class);

        if (array != null) {
            obj.writeDynamicType(field, new DynamicType(array, _typeCode));
        } else {
            obj.writeDynamicType(field, NULL);
        }

        // Runs for null arrays too, passing null, so the flags field is rewritten on every write.
        if (_hasNullElementsSyntheticField) {
            obj.writeNullElementsField(field, array);
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        // A null value encodes as DynamicType.EMPTY_BYTE_ARRAY rather than failing; any non-null
        // value has already passed the Object[] check.
        return value != null ? DynamicType.toBytes((Object[]) value, _typeCode) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, Object[].class);

        // query literal: type code, number of elements, then the element bytes
        int size = value != null ? ((Object[]) value).length : 0;

        // raw bytes
        byte[] elems;
        elems = toBytes(value, utf8);

        // 4 bytes type code + 4 bytes element count + elements
        int length = 4 + 4 + elems.length;
        // Example: 3 elements whose encoded bytes total 24 give a buffer of 4 + 4 + 24 = 32 bytes;
        // ByteBuffer's default big-endian order writes both header ints most significant byte
        // first.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.position(0);

        // the literal type code
        buffer.putInt(Types.smTypeCode(_typeCode));
        // the number of elements
        buffer.putInt(size);

        buffer.put(elems);

        // Every byte is filled by the two ints and the element bytes, so the backing array is
        // exactly the literal.
        return buffer.array();
    }
}
