package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_sch_remidx() function: removes the index of the type mask on a field
 * of a class, the mirror of RPC_SCH_CRTIDX.
 */
public final class RPC_SCH_REMIDX extends RPC {

    private final String[] _fieldName;
    private final int[] _type;
    private final long _loid;

    public RPC_SCH_REMIDX(SocketChannel sc, String fieldName, long loid, int type, NetStatistics statistics) {
        super(sc, statistics);
        _fieldName = new String[]{fieldName};
        _type = new int[]{type};
        _loid = loid;
    }

    public final void send() throws IOException {
        sendRequest((short) 36, _type, _loid, _fieldName);
    }

    public final int receive() throws IOException {
        return receiveResponse();
    }
}
