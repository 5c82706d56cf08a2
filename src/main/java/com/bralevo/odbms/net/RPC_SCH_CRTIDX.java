/*
 * Asks the server to create an index on a named field, identified by a LOID and an int type. The
 * constructor records a statistics entry, send builds and writes the request in one message, and
 * receive reads the reply into the same message buffer and returns the error code. So send must
 * come before receive, and statistics are only closed when receive runs.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_sch_crtidx() function.
 */
public final class RPC_SCH_CRTIDX extends RPC {

    public static final int TYPE = -1;

    /**
     * Used for logging by this class.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SCH_CRTIDX.class);
    private static final String LOGNAME = RPC_SCH_CRTIDX.class.getName();

    private final String _fieldName;
    private final int[] _type;
    private final long _loid;

    public RPC_SCH_CRTIDX(SocketChannel sc, String fieldName, long loid, int type, NetStatistics statistics) {
        super(sc, statistics);

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_SCH_CRTIDX", new Object[]{fieldName, DatastoreLoid.asString(loid)});
        }

        if (_statistics != null) {
            _statistics.entering(this);
        }

        _fieldName = fieldName;
        // The type is wrapped in a one-element array because initializeRequest takes its int
        // arguments as an array.
        _type = new int[1];
        _type[0] = type;
        _loid = loid;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_SCH_CRTIDX");
        }
    }

    /**
     * @see RPC#send
     */
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }

        if (LOGGING) LOGGER.info("Sending request");

        // The LOID goes into the request header, and the field name follows as a string in the
        // message body.
        initializeRequest(1, (short) 34, false, _type, null, _loid);
        ByteUtil.putString(_enetmsg, _fieldName, -1);
        finalizeRequest();

        long time = _statistics != null ? _statistics.time() : 0;
        long bytes = writeAll(_enetmsg);

        if (_statistics != null) {
            _statistics.update(0, bytes);
            _statistics.updateTime(2, time);
        }
    }

    /**
     * @see RPC#receive
     */
    public final int receive() throws IOException {
        if (LOGGING) LOGGER.finest("Reading response from OBE");

        // The buffer still holds the sent request. Clearing it lets the reply overwrite it from
        // the start.
        _enetmsg.clear();
        long time = _statistics != null ? _statistics.time() : 0;
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        // getResponse parses the reply into _error, which is returned below.
        getResponse();

        if (LOGGING) {
            LOGGER.info("Received response");
        }

        // Closes the statistics entry opened in the constructor.
        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }

        return _error;
    }
}
