package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.fts.ORepObj;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_QRY_EXTENT;
import com.bralevo.odbms.net.RPC_SYS_LOGIN;
import com.bralevo.odbms.net.RPC_SYS_LOGOUT;
import com.bralevo.odbms.net.RPC_TXN_COMMIT;
import com.bralevo.odbms.net.RPC_TXN_ROLLBACK;
import com.bralevo.odbms.net.RPC_UID_NEW;
import com.bralevo.odbms.net.StreamedRPC;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * A database user session on the server: a channel to the server of the ConnectionInfo's
 * database, logged in with its user and password. For an FTS ConnectionInfo with a named
 * secondary database it is a pair session: a second channel to the secondary, which gets every
 * change too, and a log of the changes it missed while it was down.
 */
final class Connection implements LoidProvider {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = Connection.class.getName();

    private final ConnectionInfo _cinfo;
    private final ExecutorService _executor;
    private SocketChannel _channel;
    private DatastoreInfo _dinfo;
    private long _lastUsed;
    private int _connectTimeout;
    private int _networkTimeout;

    /**
     * Of a pair: the channel to the secondary, null while it is down; the requests replayed there,
     * by their TYPE; the changes of the open transaction, each {Integer rpc index, Object[] args}
     * as ORepObj records them; and the log of what the secondary missed. The log is null for a
     * single database.
     */
    private SocketChannel _channel2;
    private StreamedRPC[] _rpcs2;
    private final List _changes = new ArrayList();
    private ORepObj _repObj;

    /**
     * A connection of the owner's pool; it is opened by {@link #open}. A pair sends the
     * secondary's half of its changes by the owner's executor, if it has one.
     */
    Connection(ConnectionInfo cinfo, ConnectionFactory owner, SchemaVersionHolder pool) {
        _cinfo = cinfo;
        _executor = owner != null ? owner.getExecutor() : null;
    }

    /**
     * Connects and logs in, and reads the database id. A pair also logs in to the secondary; if
     * that fails, it works on the primary alone.
     *
     * @param connectTimeout in ms, 0 for none
     * @param networkTimeout in ms, 0 for none
     * @throws DatastoreException if the server can't be reached or refuses the login
     */
    void open(int connectTimeout, int networkTimeout) {
        if (LOGGING) LOGGER.entering(LOGNAME, "open", _cinfo);
        _connectTimeout = connectTimeout;
        _networkTimeout = networkTimeout;
        RPC_SYS_LOGIN login;
        try {
            _channel = SocketChannel.open();
            login = login(_channel, true);
        } catch (IOException e) {
            closeChannel(_channel);
            throw PackageHelper.logException(LOGNAME, "open", new DatastoreException("CANT_CONNECT",
                    new Object[]{_cinfo, e.getMessage()}));
        }
        if (login.getError() != 0) {
            closeChannel(_channel);
            throw error(login);
        }
        if (_cinfo.isFTS() && _cinfo.getDatabase(false).getName().length() > 0) {
            _dinfo = new FTSDatastoreInfo(_cinfo.getDatabase(true), login.getDbid(), _cinfo.getDatabase(false), (short) 0);
            _repObj = new ORepObj();
            openSecondary();
        } else {
            _dinfo = new DatastoreInfo(_cinfo.getDatabase(true), login.getDbid());
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "open", _dinfo);
    }

    /**
     * Connects the channel to the primary or secondary database and logs in with its user and
     * password.
     */
    private RPC_SYS_LOGIN login(SocketChannel channel, boolean primary) throws IOException {
        String host = _cinfo.getDatabase(primary).getHost();
        InetSocketAddress address = new InetSocketAddress(host != null ? host : DatabaseURLParser.DEFAULT_HOST,
                _cinfo.getDatabase(primary).getPort());
        channel.socket().connect(address, _connectTimeout);
        channel.socket().setSoTimeout(_networkTimeout);
        RPC_SYS_LOGIN login = new RPC_SYS_LOGIN(channel, _cinfo.getDatabase(primary).getName(),
                _cinfo.getUserName(primary), _cinfo.getPassword(primary), _cinfo.getSessionName(),
                _cinfo.getClientPID(), null);
        login.execute();
        return login;
    }

    /**
     * Logs in to the secondary of a pair.
     *
     * @return false if it can't be reached or refuses the login
     */
    private boolean openSecondary() {
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            RPC_SYS_LOGIN login = login(channel, false);
            if (login.getError() != 0) throw new IOException(login.getErrorMessage());
            ((FTSDatastoreInfo) _dinfo).setDbid2(login.getDbid());
            _rpcs2 = new StreamedRPC[RPC_OBJ_GWRITE.TYPE + 1];
            _rpcs2[RPC_OBJ_GWRITE.TYPE] = new RPC_OBJ_GWRITE(channel);
            _channel2 = channel;
            return true;
        } catch (IOException e) {
            closeChannel(channel);
            if (LOGGING) LOGGER.log(Level.WARNING, "Secondary of [{0}] is down: [{1}]", new Object[]{_cinfo, e});
            return false;
        }
    }

    /**
     * Works on the primary alone from here on, the secondary having failed.
     */
    private void dropSecondary(Throwable e) {
        if (LOGGING) LOGGER.log(Level.WARNING, "Secondary of [{0}] failed: [{1}]", new Object[]{_cinfo, e});
        closeChannel(_channel2);
        _channel2 = null;
    }

    /**
     * Logs out and closes the channels.
     */
    void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close", this);
        SocketChannel[] channels = {_channel, _channel2};
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] != null && channels[i].isOpen()) {
                try {
                    new RPC_SYS_LOGOUT(channels[i], null).execute();
                } catch (IOException e) {
                    if (LOGGING) LOGGER.log(Level.WARNING, "Logout failed: [{0}]", e.getMessage());
                } finally {
                    closeChannel(channels[i]);
                }
            }
        }
    }

    private static void closeChannel(SocketChannel channel) {
        try {
            if (channel != null) channel.close();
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
            closeChannel(_channel);
            throw PackageHelper.logException(LOGNAME, "execute", new DatastoreException("CONNECTION_FAILED",
                    new Object[]{_cinfo, e.getMessage()}));
        }
        if (request.getError() != 0) {
            throw error(request);
        }
    }

    /**
     * Runs a change on the primary. A pair keeps the change, as ORepObj records it, till the
     * transaction ends, unless the primary refuses it, and while the secondary is up sends it
     * there too: by the executor, if there is one with a thread free, side by side with the
     * primary. A secondary that fails is dropped.
     *
     * @param args the recorded arguments, which must not change later; unused for a single
     * database
     */
    void execute(RPC request, int rpcIndex, Object[] args) {
        if (_repObj == null) {
            execute(request);
            return;
        }
        FutureTask half = null;
        if (_channel2 != null) {
            final ORepObj change = new ORepObj();
            change.add(rpcIndex, args);
            half = new FutureTask(new Runnable() {
                public void run() {
                    change.replay(_rpcs2, _channel2);
                }
            }, null);
            try {
                if (_executor != null) _executor.execute(half); else half.run();
            } catch (RejectedExecutionException e) {
                // A thread that has just finished the last half may not be back in the pool yet.
                half.run();
            }
        }
        try {
            execute(request);
            _changes.add(new Object[]{new Integer(rpcIndex), args});
        } finally {
            try {
                if (half != null) half.get();
            } catch (Exception e) {
                dropSecondary(e);
            }
        }
    }

    /**
     * Commits or rolls back the transaction, on a pair the secondary first. If the secondary is
     * down at a commit, the transaction's changes join the log, and the log is written to the
     * primary in the same transaction as an o_repobj object; it is kept till {@link #resume}.
     *
     * @param dm the manager whose transaction it is, which builds the o_repobj object
     * @param info the manager's datastore of this connection
     */
    void endTransaction(boolean commit, DatastoreManager dm, DatastoreInfo info, NetStatistics statistics) {
        if (_channel2 != null) {
            RPC end = commit ? new RPC_TXN_COMMIT(_channel2, statistics) : new RPC_TXN_ROLLBACK(_channel2, statistics);
            try {
                if (end.execute() != 0) throw new IOException(end.getErrorMessage());
            } catch (IOException e) {
                dropSecondary(e);
            }
        }
        if (commit && _channel2 == null && !_changes.isEmpty()) {
            for (int i = 0; i < _changes.size(); i++) {
                Object[] change = (Object[]) _changes.get(i);
                _repObj.add(((Integer) change[0]).intValue(), (Object[]) change[1]);
            }
            _repObj.setDatastoreInfo(info);
            write(RPC_OBJ_GWRITE.WRITE_OPERATION, new NetObject[]{_repObj.getNetObject(dm, System.currentTimeMillis())},
                    statistics);
        }
        _changes.clear();
        execute(commit ? new RPC_TXN_COMMIT(_channel, statistics) : new RPC_TXN_ROLLBACK(_channel, statistics));
    }

    private void write(short operation, NetObject[] objs, NetStatistics statistics) {
        RPC_OBJ_GWRITE rpc = new RPC_OBJ_GWRITE(_channel);
        rpc.initialize(objs, operation, (short) DataStoreLockMode.WLOCK.ordinal(), RPC_OBJ_GWRITE.NONE,
                DatastoreManagerImp.WRITE_BUFFER_SIZE, statistics);
        execute(rpc);
    }

    /**
     * On handing out a pair whose secondary is down: if the secondary can be reached again, the
     * log is replayed there and committed, then the primary's o_repobj objects are deleted and
     * the log cleared. If the replay fails, the secondary is dropped again and the log kept.
     */
    void resume(NetStatistics statistics) {
        if (_repObj == null || _channel2 != null || !openSecondary() || _repObj.isEmpty()) return;
        try {
            _repObj.replay(_rpcs2, _channel2);
            RPC_TXN_COMMIT commit = new RPC_TXN_COMMIT(_channel2, statistics);
            if (commit.execute() != 0) throw new IOException(commit.getErrorMessage());
        } catch (Exception e) {
            dropSecondary(e);
            return;
        }
        RPC_QRY_EXTENT query = new RPC_QRY_EXTENT(_channel, "o_repobj", false, 0, 0, 0, statistics);
        execute(query);
        NetObject[] objs = new NetObject[query.getLoids().length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new DatastoreObject(query.getLoids()[i]);
        }
        if (objs.length > 0) write(RPC_OBJ_GWRITE.DELETE_OPERATION, objs, statistics);
        execute(new RPC_TXN_COMMIT(_channel, statistics));
        _repObj.clear();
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
     * The channel to the primary database (0) or the FTS secondary (1), null unless it is up.
     */
    SocketChannel getSocketChannel(int i) {
        return i == 0 ? _channel : _channel2;
    }

    boolean isPair() {
        return _repObj != null;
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
