package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>StreamedRPC</CODE> for the odb_create_index() function: creates an index on one or more
 * fields of a class. The request block carries the class LOID, the ints {type mask, field count},
 * the longs {index LOID, then the LOID of each field}, then the index name and the name of each
 * field.
 */
public class RPC_CREATE_INDEX extends StreamedRPC {

    public static final int TYPE = 19;

    private final short _function;

    public RPC_CREATE_INDEX(SocketChannel sc) {
        this(sc, (short) 37);
    }

    RPC_CREATE_INDEX(SocketChannel sc, short function) {
        super(sc);
        _function = function;
    }

    /**
     * Initialize this RPC for use.
     */
    public void initialize(IndexDescription index, NetStatistics statistics) {
        initialize(statistics);
        if (_statistics != null) {
            _statistics.entering(this);
        }
        IndexDescription.FieldDescription[] fields = index.getFieldDescriptions();
        long[] loids = new long[fields.length + 1];
        loids[0] = index.getIndexLoid();
        for (int i = 0; i < fields.length; i++) {
            loids[i + 1] = fields[i].getFieldLoid();
        }
        initializeRequest(1, _function, false, new int[]{index.getIndexMask(), fields.length}, loids,
                index.getIndexedClassLoid());
        ByteUtil.putString(_enetmsg, index.getIndexName(), -1);
        for (int i = 0; i < fields.length; i++) {
            ByteUtil.putString(_enetmsg, fields[i].getFieldName(), -1);
        }
        finalizeRequest();
    }

    public final void write() throws IOException {
        long bytes = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(0, bytes);
        }
    }

    public final void read() throws IOException {
        receiveResponse();
    }

    public final int complete() {
        return _error;
    }
}
