package com.bralevo.odbms.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A variable-length value of a datastore object, such as an array or a string: its bytes, read as
 * elements of a type code. The type codes and the widths of their elements are 0 LOID (8), 1 char
 * of a string (1), 2 byte (1), 4 short (2), 5 char (2), 6 int (4), 8 long (8), 11 boolean (1),
 * 13 double (8), 14 float (4) and 17 timestamp (8). Elements are big-endian.
 */
public final class DynamicType {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final long[] EMPTY_LONG_ARRAY = new long[0];

    /**
     * The empty value: it has no element of any type code.
     */
    public static final DynamicType NULL = new DynamicType(EMPTY_BYTE_ARRAY);

    /**
     * The element width of each type code.
     */
    private static final byte[] WIDTHS = {8, 1, 1, 0, 2, 2, 4, 0, 8, 0, 0, 1, 0, 8, 4, 0, 0, 8};

    private final ByteBuffer _bytes;

    /**
     * The value of the bytes, kept as given; a null array gives the empty value.
     */
    public DynamicType(byte[] bytes) {
        _bytes = ByteBuffer.wrap(bytes == null ? EMPTY_BYTE_ARRAY : bytes);
    }

    /**
     * The value of boxed elements of the type code. A null element is stored as 0 (false), and a
     * null array gives the empty value.
     */
    public DynamicType(Object[] values, byte typeCode) {
        this(toBytes(values, typeCode));
    }

    /**
     * The number of elements of the type code.
     */
    public int size(byte typeCode) {
        return _bytes.capacity() / WIDTHS[typeCode];
    }

    public boolean getBoolean(int i) {
        return _bytes.get(i) != 0;
    }

    public byte getByte(int i) {
        return _bytes.get(i);
    }

    public char getChar(int i) {
        return _bytes.getChar(2 * i);
    }

    public short getShort(int i) {
        return _bytes.getShort(2 * i);
    }

    public int getInt(int i) {
        return _bytes.getInt(4 * i);
    }

    public long getLong(int i) {
        return _bytes.getLong(8 * i);
    }

    public float getFloat(int i) {
        return _bytes.getFloat(4 * i);
    }

    public double getDouble(int i) {
        return _bytes.getDouble(8 * i);
    }

    public long getTimestamp(int i) {
        return getLong(i);
    }

    public byte[] asByteArray() {
        return _bytes.array();
    }

    /**
     * The text of a string value, without its 0 terminator; null for the empty value.
     */
    public String asString(boolean utf8) {
        byte[] bytes = _bytes.array();
        return bytes.length == 0 ? null : new String(bytes, 0, bytes.length - 1, charset(utf8));
    }

    /**
     * The bytes of a string value: the text in UTF-8 or ISO-8859-1, and a 0 terminator. Null gives
     * no bytes.
     */
    public static byte[] toBytes(String s, boolean utf8) {
        if (s == null) {
            return EMPTY_BYTE_ARRAY;
        }
        byte[] text = s.getBytes(charset(utf8));
        return Arrays.copyOf(text, text.length + 1);
    }

    /**
     * The bytes of boxed elements, as the constructor stores them.
     */
    public static byte[] toBytes(Object[] values, byte typeCode) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(values.length * WIDTHS[typeCode]);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (typeCode == 11) {
                buffer.put((byte) (Boolean.TRUE.equals(value) ? 1 : 0));
            } else if (typeCode == 5) {
                buffer.putChar(value == null ? 0 : ((Character) value).charValue());
            } else if (typeCode == 13) {
                buffer.putDouble(value == null ? 0 : ((Number) value).doubleValue());
            } else if (typeCode == 14) {
                buffer.putFloat(value == null ? 0 : ((Number) value).floatValue());
            } else {
                long x = value == null ? 0 : ((Number) value).longValue();
                switch (WIDTHS[typeCode]) {
                    case 1:
                        buffer.put((byte) x);
                        break;
                    case 2:
                        buffer.putShort((short) x);
                        break;
                    case 4:
                        buffer.putInt((int) x);
                        break;
                    default:
                        buffer.putLong(x);
                }
            }
        }
        return buffer.array();
    }

    public static byte[] toBytes(long[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length);
        buffer.asLongBuffer().put(values);
        return buffer.array();
    }

    public static byte[] toBytes(boolean[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) (values[i] ? 1 : 0);
        }
        return bytes;
    }

    /**
     * The array itself, or no bytes for null.
     */
    public static byte[] toBytes(byte[] values) {
        return values == null ? EMPTY_BYTE_ARRAY : values;
    }

    public static byte[] toBytes(char[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
        buffer.asCharBuffer().put(values);
        return buffer.array();
    }

    public static byte[] toBytes(double[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length);
        buffer.asDoubleBuffer().put(values);
        return buffer.array();
    }

    public static byte[] toBytes(float[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        buffer.asFloatBuffer().put(values);
        return buffer.array();
    }

    public static byte[] toBytes(int[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        buffer.asIntBuffer().put(values);
        return buffer.array();
    }

    public static byte[] toBytes(short[] values) {
        if (values == null) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
        buffer.asShortBuffer().put(values);
        return buffer.array();
    }

    private static Charset charset(boolean utf8) {
        return utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }
}
