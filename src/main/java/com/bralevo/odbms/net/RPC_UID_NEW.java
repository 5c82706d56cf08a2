package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_uid_new() function: reserves a batch of new LOIDs; the response
 * carries the first one.
 */
public final class RPC_UID_NEW extends RPC {

    private final int _count;

    public RPC_UID_NEW(SocketChannel sc, int count, NetStatistics statistics) {
        super(sc, statistics);
        _count = count;
    }

    public final void send() throws IOException {
        sendRequest((short) 10, new int[]{_count}, 0L, null);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
