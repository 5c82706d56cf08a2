package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_txn_commit() function: makes the session's writes visible to others and
 * releases its locks.
 */
public final class RPC_TXN_COMMIT extends RPC {

    public RPC_TXN_COMMIT(SocketChannel sc, NetStatistics statistics) {
        super(sc, statistics);
    }

    public final void send() throws IOException {
        sendRequest((short) 11, null, 0L, null);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
