package com.bralevo.odbms.net;

import java.nio.channels.SocketChannel;

/**
 * <CODE>StreamedRPC</CODE> for the odb_delete_index() function: removes an index, sent as
 * RPC_CREATE_INDEX sends it.
 */
public final class RPC_DELETE_INDEX extends RPC_CREATE_INDEX {

    public static final int TYPE = 20;

    public RPC_DELETE_INDEX(SocketChannel sc) {
        super(sc, (short) 38);
    }
}
