package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * A request to the server and its response, sent over the connection's channel.
 * <p>
 * Every request starts with a message block of {@link #ENETMSG_SIZE} bytes, big-endian: int kind,
 * short function, byte flag, byte 0, long LOID, int count and that many ints, int count and that
 * many longs, then the strings appended by the RPC, each an int byte length and its UTF-8 bytes,
 * and zeros up to the end. Simple responses come back in a block of the same size: int error,
 * int 0, long LOID, int count and that many ints. After an error other than 1099 the server sends
 * its error stack: int count, then for each entry an int code and a string.
 */
public abstract class RPC implements IRequest {

    protected static final Logger LOGGER = PackageHelper.getLogger();

    /**
     * The size of a request or simple response block.
     */
    public static final int ENETMSG_SIZE = 1024;

    private final SocketChannel _sc;
    private final ByteBuffer _scalar = ByteUtil.allocate(8);

    protected NetStatistics _statistics;
    protected long _startTime;
    /**
     * The server's result code, 0 on success.
     */
    protected int _error;
    /**
     * The text of the server's error stack, null when there was none.
     */
    protected String _errorMessage;
    /**
     * The LOID and the ints of the last response.
     */
    protected long _responseLoid;
    protected int[] _responseInts;
    protected final ByteBuffer _enetmsg = ByteUtil.allocate(ENETMSG_SIZE);

    protected RPC(SocketChannel sc, NetStatistics statistics) {
        _sc = sc;
        _statistics = statistics;
        _startTime = statistics != null ? statistics.time() : 0;
    }

    public abstract void send() throws IOException;

    public abstract int receive() throws IOException;

    /**
     * Sends the request and reads the response.
     *
     * @return the server's error code
     */
    public int execute() throws IOException {
        send();
        return receive();
    }

    public long getLOID() {
        return _responseLoid;
    }

    public int getError() {
        return _error;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Starts a request block; the position is then after the header, where strings may follow.
     */
    protected void initializeRequest(int kind, short function, boolean flag, int[] ints, long[] longs, long loid) {
        _enetmsg.clear();
        Arrays.fill(_enetmsg.array(), (byte) 0);
        _enetmsg.putInt(kind);
        _enetmsg.putShort(function);
        ByteUtil.putBoolean(_enetmsg, flag);
        _enetmsg.put((byte) 0);
        _enetmsg.putLong(loid);
        _enetmsg.putInt(ints == null ? 0 : ints.length);
        for (int i = 0; ints != null && i < ints.length; i++) {
            _enetmsg.putInt(ints[i]);
        }
        _enetmsg.putInt(longs == null ? 0 : longs.length);
        for (int i = 0; longs != null && i < longs.length; i++) {
            _enetmsg.putLong(longs[i]);
        }
    }

    /**
     * Makes the whole block ready to be sent.
     */
    protected void finalizeRequest() {
        _enetmsg.position(0);
        _enetmsg.limit(_enetmsg.capacity());
    }

    /**
     * Sends a single request block with the strings appended.
     */
    protected void sendRequest(short function, int[] ints, long loid, String[] strings) throws IOException {
        if (PackageHelper.isLoggable(getClass())) LOGGER.entering(getClass().getName(), "send", new Short(function));
        if (_statistics != null) {
            _statistics.entering(this);
        }
        initializeRequest(1, function, false, ints, null, loid);
        for (int i = 0; strings != null && i < strings.length; i++) {
            ByteUtil.putString(_enetmsg, strings[i], -1);
        }
        finalizeRequest();
        long time = _statistics != null ? _statistics.time() : 0;
        long bytes = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(0, bytes);
            _statistics.updateTime(2, time);
        }
    }

    /**
     * Reads the response block, as a simple RPC's receive does.
     *
     * @return the server's error code
     */
    protected int receiveResponse() throws IOException {
        _enetmsg.clear();
        long time = _statistics != null ? _statistics.time() : 0;
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        getResponse();
        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (PackageHelper.isLoggable(getClass())) LOGGER.exiting(getClass().getName(), "receive", new Integer(_error));
        return _error;
    }

    /**
     * Decodes the response block read into _enetmsg, and reads the error stack that follows an
     * error.
     */
    protected void getResponse() throws IOException {
        _enetmsg.flip();
        _error = _enetmsg.getInt();
        _enetmsg.getInt();
        _responseLoid = _enetmsg.getLong();
        _responseInts = new int[_enetmsg.getInt()];
        for (int i = 0; i < _responseInts.length; i++) {
            _responseInts[i] = _enetmsg.getInt();
        }
        _errorMessage = null;
        if (_error != 0 && _error != 1099) {
            readErrorStack();
        }
    }

    /**
     * Reads the server's error stack, an error code and a text for each entry, into the error
     * message.
     */
    protected void readErrorStack() throws IOException {
        int count = readInt();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            readInt();
            if (i > 0) text.append("; ");
            text.append(readString());
        }
        _errorMessage = text.toString();
    }

    protected long writeAll(ByteBuffer buffer) throws IOException {
        long bytes = 0;
        while (buffer.hasRemaining()) {
            bytes += _sc.write(buffer);
        }
        return bytes;
    }

    protected long writeAll(ByteBuffer[] buffers) throws IOException {
        long bytes = 0;
        while (buffers[buffers.length - 1].hasRemaining()) {
            bytes += _sc.write(buffers);
        }
        return bytes;
    }

    /**
     * Reads until the buffer is full.
     *
     * @throws EOFException if the server closes the connection first
     */
    protected int readAll(ByteBuffer buffer) throws IOException {
        int bytes = 0;
        while (buffer.hasRemaining()) {
            int n = _sc.read(buffer);
            if (n < 0) {
                throw new EOFException("Connection closed by the server");
            }
            bytes += n;
        }
        return bytes;
    }

    protected int readInt() throws IOException {
        _scalar.clear().limit(4);
        readAll(_scalar);
        return _scalar.getInt(0);
    }

    protected long readLong() throws IOException {
        _scalar.clear();
        readAll(_scalar);
        return _scalar.getLong(0);
    }

    protected byte[] readBytes(int length) throws IOException {
        ByteBuffer bytes = ByteUtil.allocate(length);
        readAll(bytes);
        return bytes.array();
    }

    protected String readString() throws IOException {
        int length = readInt();
        return length < 0 ? null : new String(readBytes(length), java.nio.charset.StandardCharsets.UTF_8);
    }
}
