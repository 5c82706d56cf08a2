package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_adm_utility() function: runs a utility command line on the server
 * against a database. The request carries the database, user, password and command line. On
 * success the server's reply text follows the response block as a string.
 */
public final class RPC_ADM_UTILITY extends RPC {

    private final String[] _arguments;
    private String _reply;

    public RPC_ADM_UTILITY(SocketChannel sc, String database, String user, String password, String command,
            NetStatistics statistics) {
        super(sc, statistics);
        _arguments = new String[]{database, user, password, command};
    }

    public final void send() throws IOException {
        sendRequest((short) 3, null, 0L, _arguments);
    }

    public final int receive() throws IOException {
        _reply = receiveResponse() == 0 ? readString() : null;
        return _error;
    }

    /**
     * The server's reply text, null after an error.
     */
    public String getReply() {
        return _reply;
    }
}
