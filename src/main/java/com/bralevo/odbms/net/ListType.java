package com.bralevo.odbms.net;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of variable-length values, such as the strings of a String[] field. Its bytes hold each
 * element as an int length followed by the element's bytes; a null element has length 0.
 */
public final class ListType {

    private final byte[] _bytes;

    /**
     * The elements, as DynamicTypes.
     */
    private final List _elements = new ArrayList();

    /**
     * A list of strings, of element type code 1; a null array gives the empty list.
     */
    public ListType(Object[] strings, byte elementTypeCode, boolean utf8) {
        this(toBytes(strings, elementTypeCode, utf8));
    }

    /**
     * The list the bytes hold.
     */
    public ListType(byte[] bytes) {
        _bytes = bytes;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            byte[] element = new byte[buffer.getInt()];
            buffer.get(element);
            _elements.add(new DynamicType(element));
        }
    }

    public int size() {
        return _elements.size();
    }

    public DynamicType get(int i) {
        return (DynamicType) _elements.get(i);
    }

    public byte[] asByteArray() {
        return _bytes;
    }

    /**
     * The bytes of a list of strings, each stored as DynamicType.toBytes(String, boolean) stores
     * it.
     */
    public static byte[] toBytes(Object[] strings, byte elementTypeCode, boolean utf8) {
        if (strings == null) {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < strings.length; i++) {
            byte[] element = DynamicType.toBytes((String) strings[i], utf8);
            out.writeBytes(NetObject.toBytes(element.length));
            out.writeBytes(element);
        }
        return out.toByteArray();
    }
}
