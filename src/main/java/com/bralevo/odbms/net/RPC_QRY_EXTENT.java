package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_qry_extent() function: the LOIDs of the objects of a class, and of
 * its subclasses if asked, taking the instance lock on each. The LOIDs follow the response block,
 * their count being its first int.
 */
public final class RPC_QRY_EXTENT extends RPC {

    private final String[] _className;
    private final int[] _arguments;
    private long[] _loids;

    public RPC_QRY_EXTENT(SocketChannel sc, String className, boolean subClasses, int classLock, int instanceLock,
            int options, NetStatistics statistics) {
        super(sc, statistics);
        _className = new String[]{className};
        _arguments = new int[]{subClasses ? 1 : 0, classLock, instanceLock, options};
    }

    public final void send() throws IOException {
        sendRequest((short) 20, _arguments, 0L, _className);
    }

    public final int receive() throws IOException {
        if (receiveResponse() == 0) {
            _loids = new long[_responseInts[0]];
            for (int i = 0; i < _loids.length; i++) {
                _loids[i] = readLong();
            }
        }
        return _error;
    }

    /**
     * The LOIDs found, null after an error.
     */
    public long[] getLoids() {
        return _loids;
    }
}
