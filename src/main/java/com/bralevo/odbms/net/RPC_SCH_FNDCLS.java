package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_sch_fndcls() function: the LOID registered for a class name, 0 if
 * the class is not registered.
 */
public final class RPC_SCH_FNDCLS extends RPC {

    private final String[] _name;

    public RPC_SCH_FNDCLS(SocketChannel sc, String name, NetStatistics statistics) {
        super(sc, statistics);
        _name = new String[]{name};
    }

    public final void send() throws IOException {
        sendRequest((short) 35, null, 0L, _name);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
