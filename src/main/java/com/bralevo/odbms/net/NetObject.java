package com.bralevo.odbms.net;

import java.nio.ByteBuffer;

/**
 * An object as it travels to and from the server: its meta info and its data bytes.
 */
public class NetObject {

    /**
     * Value of _status when the object holds data bytes.
     */
    protected static final int STATUS_DATA = 3;

    protected byte _smStsOm;
    protected byte _smStsSm;
    protected short _smNdx;
    /**
     * The length of the data bytes.
     */
    protected int _smLen;
    protected long _smLoid;
    protected int _smClsId;
    protected long _smClsLoid;
    protected long _smParLoid;
    /**
     * The version of the object, counted up by the server on each write.
     */
    protected int _timestamp;
    /**
     * 0 while the object holds no data, STATUS_DATA once it does.
     */
    protected int _status;
    protected boolean _isNew;
    protected boolean _isDeleted;
    protected boolean _isSchema;
    /**
     * The data bytes, from position 0 to the limit.
     */
    protected ByteBuffer _bytes;

    public long getLOID() {
        return _smLoid;
    }

    public boolean isNew() {
        return _isNew;
    }

    public boolean isDeleted() {
        return _isDeleted;
    }

    /**
     * Whether this is a schema object of the catalog.
     */
    public boolean isSchema() {
        return _isSchema;
    }

    /**
     * The data bytes. The caller must not move the buffer's position.
     */
    public ByteBuffer getBytes() {
        return _bytes;
    }

    public ByteBuffer getDuplicatedBytes() {
        return _bytes.duplicate();
    }

    /**
     * Brings the data bytes, their length and the status up to date before the object is
     * written.
     */
    public void preWriteCallback() {
        _smLen = _bytes == null ? 0 : _bytes.remaining();
        _status = _bytes != null && !_isDeleted ? STATUS_DATA : 0;
    }

    public static byte[] toBytes(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    public static byte[] toBytes(byte value) {
        return new byte[]{value};
    }

    public static byte[] toBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] toBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
