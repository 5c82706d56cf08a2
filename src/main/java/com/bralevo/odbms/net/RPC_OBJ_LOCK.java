package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_obj_lock() function: locks an object. The lock code is the ordinal of a
 * DataStoreLockMode.
 */
public final class RPC_OBJ_LOCK extends RPC {

    private final long _loid;
    private final int _lock;
    private final int _options;

    public RPC_OBJ_LOCK(SocketChannel sc, long loid, int lock, int options, NetStatistics statistics) {
        super(sc, statistics);
        _loid = loid;
        _lock = lock;
        _options = options;
    }

    public final void send() throws IOException {
        sendRequest((short) 22, new int[]{_lock, _options}, _loid, null);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
