package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_sys_logout() function: ends the database user session; the server then
 * closes the connection.
 */
public final class RPC_SYS_LOGOUT extends RPC {

    public RPC_SYS_LOGOUT(SocketChannel sc, NetStatistics statistics) {
        super(sc, statistics);
    }

    public final void send() throws IOException {
        sendRequest((short) 2, null, 0L, null);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
