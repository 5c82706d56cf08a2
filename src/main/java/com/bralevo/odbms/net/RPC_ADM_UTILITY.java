package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <CODE>RPC</CODE> for the odb_adm_utility() function: runs a utility command line on the server
 * against a database. The request carries the database, user, password and command line as
 * strings. On success the server's reply text follows the response block as a string.
 */
public final class RPC_ADM_UTILITY extends RPC {

    /**
     * Used for logging by this class.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_ADM_UTILITY.class);
    private static final String LOGNAME = RPC_ADM_UTILITY.class.getName();

    private final String _database;
    private final String _user;
    private final String _password;
    private final String _command;
    private String _reply;

    public RPC_ADM_UTILITY(SocketChannel sc, String database, String user, String password, String command,
            NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_ADM_UTILITY", new Object[]{database, user});
        }
        _database = database;
        _user = user;
        _password = password;
        _command = command;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_ADM_UTILITY");
        }
    }

    /**
     * @see RPC#send
     */
    public final void send() throws IOException {
        if (LOGGING) LOGGER.info("Sending request");
        initializeRequest(1, (short) 3, false, null, null, 0L);
        ByteUtil.putString(_enetmsg, _database, -1);
        ByteUtil.putString(_enetmsg, _user, -1);
        ByteUtil.putString(_enetmsg, _password, -1);
        ByteUtil.putString(_enetmsg, _command, -1);
        finalizeRequest();
        writeAll(_enetmsg);
    }

    /**
     * @see RPC#receive
     */
    public final int receive() throws IOException {
        _enetmsg.clear();
        readAll(_enetmsg);
        getResponse();
        _reply = _error == 0 ? readString() : null;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "receive", new Integer(_error));
        }
        return _error;
    }

    /**
     * The server's reply text, null after an error.
     */
    public String getReply() {
        return _reply;
    }
}
