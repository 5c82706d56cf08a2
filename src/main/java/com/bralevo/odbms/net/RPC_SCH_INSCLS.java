/*
 * Asks the server to insert a class given by name and LOID. It follows the same request pattern as
 * class deletion, with a different request code. The constructor opens a statistics entry. send
 * writes one message holding the LOID in its header and the name in its body. receive reads the
 * reply into that same buffer and returns its error code, so send must precede receive.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_sch_inscls() function.
 */
public final class RPC_SCH_INSCLS extends RPC {

    /**
     * Used for logging by this class.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SCH_INSCLS.class);
    private static final String LOGNAME = RPC_SCH_INSCLS.class.getName();

    private final String _name;
    private final long _loid;
    public static final int TYPE = -3;

    public RPC_SCH_INSCLS(SocketChannel sc, String name, long loid, NetStatistics statistics) {
        super(sc, statistics);

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_SCH_INSCLS", new Object[]{name, DatastoreLoid.asString(loid)});
        }

        if (_statistics != null) {
            _statistics.entering(this);
        }

        _name = name;
        _loid = loid;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_SCH_INSCLS");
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

        // As with class deletion, there are no int arguments. The request differs only in its
        // code.
        initializeRequest(1, (short) 32, false, null, null, _loid);
        ByteUtil.putString(_enetmsg, _name, -1);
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

        // The buffer still holds the sent request. Clearing it makes room for the reply from the
        // start.
        _enetmsg.clear();
        long time = _statistics != null ? _statistics.time() : 0;
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        // The reply is parsed into _error, which receive returns.
        getResponse();

        if (LOGGING) {
            LOGGER.info("Received response");
        }

        // Closes the statistics entry opened in the constructor. If receive is never called, that
        // entry stays open.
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
