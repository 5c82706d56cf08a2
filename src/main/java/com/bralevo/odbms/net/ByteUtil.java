package com.bralevo.odbms.net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Buffer helpers of the protocol. Every buffer is big-endian, the java.nio default.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size);
    }

    public static ByteBuffer allocateDirect(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Puts a string as its UTF-8 byte length followed by the bytes. A null string is sent as
     * length -1. With n >= 0 the string is cut to at most n characters; -1 puts it whole.
     */
    public static void putString(ByteBuffer buffer, String s, int n) {
        if (s == null) {
            buffer.putInt(-1);
            return;
        }
        if (n >= 0 && s.length() > n) {
            s = s.substring(0, n);
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    /**
     * Gets a string put by {@link #putString}.
     */
    public static String getString(ByteBuffer buffer) {
        int length = buffer.getInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Puts one byte, 1 for true and 0 for false.
     */
    public static void putBoolean(ByteBuffer buffer, boolean b) {
        buffer.put((byte) (b ? 1 : 0));
    }

    /**
     * Puts n zero bytes.
     */
    public static void pad(ByteBuffer buffer, int n) {
        for (int i = 0; i < n; i++) {
            buffer.put((byte) 0);
        }
    }

    /**
     * The number of bytes that brings value up to a multiple of alignment; 0 for an alignment of
     * 0 or 1.
     */
    public static byte align(int value, byte alignment) {
        if (alignment <= 1) {
            return 0;
        }
        return (byte) ((alignment - value % alignment) % alignment);
    }
}
