package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * An RPC whose request and response travel in parts, written by {@link #write()} and read by
 * {@link #read()}, so that the requests to two servers can be driven side by side.
 */
public abstract class StreamedRPC extends RPC {

    protected StreamedRPC(SocketChannel sc) {
        super(sc, null);
    }

    /**
     * Starts a new use of this RPC. Protected, so that a subclass's own public initialize is its
     * only public one.
     */
    protected void initialize(NetStatistics statistics) {
        _statistics = statistics;
        _startTime = statistics != null ? statistics.time() : 0;
    }

    public abstract void write() throws IOException;

    public abstract void read() throws IOException;

    /**
     * @return the server's error code
     */
    public abstract int complete() throws IOException;

    public void send() throws IOException {
        write();
    }

    public int receive() throws IOException {
        read();
        return complete();
    }
}
