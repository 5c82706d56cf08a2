package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_sys_login() function: starts a database user session. The response
 * carries the database id.
 */
public final class RPC_SYS_LOGIN extends RPC {

    private final String[] _names;
    private final int _clientPID;

    public RPC_SYS_LOGIN(SocketChannel sc, String database, String user, String password, String sessionName, int clientPID, NetStatistics statistics) {
        super(sc, statistics);
        _names = new String[]{database, user, password, sessionName};
        _clientPID = clientPID;
    }

    public final void send() throws IOException {
        sendRequest((short) 1, new int[]{_clientPID}, 0L, _names);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }

    /**
     * The database id, the high 16 bits of the database's LOIDs.
     */
    public short getDbid() {
        return (short) _responseInts[0];
    }
}
