package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_obj_gread() function: reads a group of objects, taking the lock on
 * each. The LOIDs follow the request block. The response block's ints are the numbers of objects
 * found and not found; the LOIDs not found follow it, then for each object found its LOID, class
 * LOID, timestamp, data length and data bytes.
 */
public final class RPC_OBJ_GREAD extends RPC {

    private final long[] _request;
    private final int[] _arguments;
    private long[] _objectsNotFound;
    private long[] _loids;
    private long[] _classLoids;
    private int[] _timestamps;
    private ByteBuffer[] _data;

    public RPC_OBJ_GREAD(SocketChannel sc, long[] loids, int lock, int options, NetStatistics statistics) {
        super(sc, statistics);
        _request = loids;
        _arguments = new int[]{loids.length, lock, options};
    }

    public final void send() throws IOException {
        sendRequest((short) 21, _arguments, 0L, null);
        ByteBuffer loids = ByteUtil.allocate(8 * _request.length);
        loids.asLongBuffer().put(_request);
        writeAll(loids);
    }

    public final int receive() throws IOException {
        if (receiveResponse() == 0) {
            _objectsNotFound = new long[_responseInts[1]];
            for (int i = 0; i < _objectsNotFound.length; i++) {
                _objectsNotFound[i] = readLong();
            }
            int found = _responseInts[0];
            _loids = new long[found];
            _classLoids = new long[found];
            _timestamps = new int[found];
            _data = new ByteBuffer[found];
            for (int i = 0; i < found; i++) {
                _loids[i] = readLong();
                _classLoids[i] = readLong();
                _timestamps[i] = readInt();
                _data[i] = ByteBuffer.wrap(readBytes(readInt()));
            }
        }
        return _error;
    }

    public long[] getObjectsNotFoundLoids() {
        return _objectsNotFound;
    }

    /**
     * The objects found: LOIDs, class LOIDs, timestamps and data, by the same index.
     */
    public long[] getLoids() {
        return _loids;
    }

    public long[] getClassLoids() {
        return _classLoids;
    }

    public int[] getTimestamps() {
        return _timestamps;
    }

    public ByteBuffer[] getData() {
        return _data;
    }
}
