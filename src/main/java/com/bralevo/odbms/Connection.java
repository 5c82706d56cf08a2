package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_SYS_LOGIN;
import com.bralevo.odbms.net.RPC_SYS_LOGOUT;
import com.bralevo.odbms.net.RPC_UID_NEW;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A database user session on the server: a channel to the server of the ConnectionInfo's
 * database, logged in with its user and password.
 */
final class Connection implements LoidProvider {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = Connection.class.getName();

    private final ConnectionInfo _cinfo;
    private SocketChannel _channel;
    private DatastoreInfo _dinfo;
    private long _lastUsed;

    /**
     * A connection of the owner's pool; it is opened by {@link #open}.
     */
    Connection(ConnectionInfo cinfo, ConnectionFactory owner, SchemaVersionHolder pool) {
        _cinfo = cinfo;
    }

    /**
     * Connects and logs in, and reads the database id.
     *
     * @param connectTimeout in ms, 0 for none
     * @param networkTimeout in ms, 0 for none
     * @throws DatastoreException if the server can't be reached or refuses the login
     */
    void open(int connectTimeout, int networkTimeout) {
        if (LOGGING) LOGGER.entering(LOGNAME, "open", _cinfo);
        String host = _cinfo.getDatabase(true).getHost();
        InetSocketAddress address = new InetSocketAddress(host != null ? host : DatabaseURLParser.DEFAULT_HOST,
                _cinfo.getDatabase(true).getPort());
        RPC_SYS_LOGIN login;
        try {
            _channel = SocketChannel.open();
            _channel.socket().connect(address, connectTimeout);
            _channel.socket().setSoTimeout(networkTimeout);
            login = new RPC_SYS_LOGIN(_channel, _cinfo.getDatabase(true).getName(), _cinfo.getUserName(true),
                    _cinfo.getPassword(true), _cinfo.getSessionName(), _cinfo.getClientPID(), null);
            login.execute();
        } catch (IOException e) {
            closeChannel();
            throw PackageHelper.logException(LOGNAME, "open", new DatastoreException("CANT_CONNECT",
                    new Object[]{_cinfo, e.getMessage()}));
        }
        if (login.getError() != 0) {
            closeChannel();
            throw error(login);
        }
        _dinfo = new DatastoreInfo(_cinfo.getDatabase(true), login.getDbid());
        if (LOGGING) LOGGER.exiting(LOGNAME, "open", _dinfo);
    }

    /**
     * Logs out and closes the channel.
     */
    void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close", this);
        if (_channel != null && _channel.isOpen()) {
            try {
                new RPC_SYS_LOGOUT(_channel, null).execute();
            } catch (IOException e) {
                if (LOGGING) LOGGER.log(Level.WARNING, "Logout failed: [{0}]", e.getMessage());
            } finally {
                closeChannel();
            }
        }
    }

    private void closeChannel() {
        try {
            if (_channel != null) _channel.close();
        } catch (IOException ignore) {
            // nothing left to release
        }
    }

    /**
     * The DatastoreException for a request the server refused, with its code and text.
     */
    DatastoreException error(RPC request) {
        return (DatastoreException) PackageHelper.logException(LOGNAME, "error", new DatastoreException(
                String.valueOf(request.getError()), new Object[]{request.getErrorMessage()}));
    }

    /**
     * Runs a request on this connection. A failure of the channel closes it.
     *
     * @throws DatastoreException if the server refuses it or the connection fails
     */
    void execute(RPC request) {
        try {
            request.execute();
        } catch (IOException e) {
            closeChannel();
            throw PackageHelper.logException(LOGNAME, "execute", new DatastoreException("CONNECTION_FAILED",
                    new Object[]{_cinfo, e.getMessage()}));
        }
        if (request.getError() != 0) {
            throw error(request);
        }
    }

    public IRequest getUIDNewRequest(int count, NetStatistics statistics) {
        return new RPC_UID_NEW(_channel, count, statistics);
    }

    public ConnectionInfo getConnectionInfo() {
        return _cinfo;
    }

    public DatastoreInfo getDatastoreInfo() {
        return _dinfo;
    }

    /**
     * The channel to the primary database (0) or the FTS secondary (1), which isn't opened.
     */
    SocketChannel getSocketChannel(int i) {
        return i == 0 ? _channel : null;
    }

    String getStatus() {
        return _channel != null && _channel.isOpen() ? "open" : "closed";
    }

    void setLastUsedTimestamp() {
        _lastUsed = System.currentTimeMillis();
    }

    long getLastUsedTimestamp() {
        return _lastUsed;
    }

    public String toString() {
        return "Connection[" + _cinfo + ", " + getStatus() + "]";
    }
}
