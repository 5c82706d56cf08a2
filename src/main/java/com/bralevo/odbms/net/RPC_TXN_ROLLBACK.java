package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_txn_rollback() function: drops the session's writes and releases its
 * locks.
 */
public final class RPC_TXN_ROLLBACK extends RPC {

    public RPC_TXN_ROLLBACK(SocketChannel sc, NetStatistics statistics) {
        super(sc, statistics);
    }

    public final void send() throws IOException {
        sendRequest((short) 12, null, 0L, null);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
