package com.bralevo.odbms.admin;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreMode;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.DatastoreUserPrivileg;
import com.bralevo.odbms.DatastoreUserRole;
import com.bralevo.odbms.admin.operation.AddDBDataVolume;
import com.bralevo.odbms.admin.operation.CompareDB;
import com.bralevo.odbms.admin.operation.RemoveDBReplication;
import com.bralevo.odbms.admin.operation.UtilityOperation;
import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.RPC_ADM_UTILITY;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * Administers the databases of a database server. Each call sends one utility command line, with
 * the database it works on and the connection's user and password, to the server given by the
 * ConnectionInfo; the database name of the ConnectionInfo is not used. The server's reply text is
 * printed, and a refusal is thrown as a DatastoreException carrying the server's error code.
 */
public class ServerAdministration {

    private static final boolean LOGGING = LogManager.isLogging();
    private static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.admin");
    private static final String LOGNAME = ServerAdministration.class.getName();

    /** The utility flags of the database modes, in the order of DatastoreMode. */
    private static final String[] MODE_FLAGS = {"-m", "-0", "-1", "-d", "-r"};

    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    /**
     * A null host is this machine, a null user the current OS user.
     */
    public ServerAdministration(ConnectionInfo info) {
        String h = info.getDatabase(true).getHost();
        host = h != null ? h : DatabaseURLParser.DEFAULT_HOST;
        port = info.getDatabase(true).getPort();
        userName = info.getUserName(true) != null ? info.getUserName(true) : System.getProperty("user.name");
        password = info.getPassword(true) != null ? info.getPassword(true) : "";
    }

    /**
     * Makes a database of the server's default type.
     */
    public void makeDB(String databaseName) {
        execute(databaseName, "makedb" + credentials());
    }

    public void makeDB(String databaseName, DatastoreType type) {
        execute(databaseName, "makedb" + (type == DatastoreType.PERSONAL ? " -p" : " -g") + credentials());
    }

    public void createDB(String databaseName) {
        createDB(databaseName, false, false);
    }

    public void createDB(String databaseName, boolean initDatabase, boolean initLogVolumes) {
        execute(databaseName, "createdb" + flag(initDatabase, " -i") + flag(initLogVolumes, " -il") + credentials());
    }

    public void startDB(String databaseName) {
        execute(databaseName, "startdb" + credentials());
    }

    public void stopDB(String databaseName, boolean forceKillActiveTransactions, boolean waitForUpdateRPC,
            boolean waitForAllTransactions) {
        execute(databaseName, "stopdb" + flag(forceKillActiveTransactions, " -f") + flag(waitForUpdateRPC, " -s")
                + flag(waitForAllTransactions, " -st") + credentials());
    }

    public void removeDB(String databaseName, boolean removeDatabaseDirectory, boolean forceRemoveIfinUse) {
        execute(databaseName, "removedb" + flag(removeDatabaseDirectory, " -rmdir") + flag(forceRemoveIfinUse, " -f")
                + credentials());
    }

    public void addDBDataVolume(String databaseName, String volumeName, String volumePath, Long volumeSize,
            Integer extentSize, boolean initVolume) {
        execute(databaseName, new AddDBDataVolume(volumeName, volumePath, volumeSize, extentSize, initVolume,
                userName, password));
    }

    public void addDBUser(String databaseName, String userName, String userPassword, DatastoreUserRole userRole,
            DatastoreUserPrivileg userPrivileg) {
        execute(databaseName, "dbuser -add -n " + userName + (userPassword != null ? " -passwd " + userPassword : "")
                + (userRole == DatastoreUserRole.DBA ? " -role DBA" : "")
                + (userPrivileg == DatastoreUserPrivileg.READ ? " -m r" : " -m rw") + credentials());
    }

    public void removeDBUser(String databaseName, String userName) {
        execute(databaseName, "dbuser -delete -n " + userName + credentials());
    }

    public void changeDBUserPassword(String databaseName, String userName, String oldUserPassword,
            String newUserPassword) {
        execute(databaseName, "dbuser -chpasswd -n " + userName
                + (oldUserPassword != null ? " -opasswd " + oldUserPassword : "")
                + (newUserPassword != null ? " -passwd " + newUserPassword : "") + credentials());
    }

    public void changeDBMode(String databaseName, DatastoreMode mode) {
        execute(databaseName, "dbinfo " + MODE_FLAGS[mode.ordinal()] + credentials());
    }

    /**
     * Compares the database of databaseURL with the one of otherDatabaseURL; the server prints
     * the differences.
     */
    public void compareDB(String databaseURL, String otherDatabaseURL, boolean compareObjectValues,
            boolean fullCompare, boolean advancedClassCompare, Set classes) {
        execute(DatabaseURLParser.parseURL(databaseURL).getName(), new CompareDB(otherDatabaseURL,
                compareObjectValues, fullCompare, advancedClassCompare, classes, userName, password));
    }

    /**
     * Creates a replica of the database of databaseURL. optimizeCopy and noLocking have no
     * utility flag.
     */
    public void createDBReplication(String databaseURL, String replicaDatabaseURL, boolean initDatabase,
            boolean optimizeCopy, boolean noLocking, Integer threads, Integer batchsize,
            boolean dontCreateTargetDatabase, boolean dontCopyToTargetDatabase) {
        execute(DatabaseURLParser.parseURL(databaseURL).getName(), "createreplica" + flag(initDatabase, " -i")
                + flag(dontCreateTargetDatabase, " -nocreate") + flag(dontCopyToTargetDatabase, " -nocopy")
                + (threads != null ? " -threads " + threads : "") + (batchsize != null ? " -batchsize " + batchsize : "")
                + credentials() + " " + replicaDatabaseURL);
    }

    public void removeDBReplication(String replicaDatabaseURL, boolean forceRemoveIfinUse,
            boolean removeDatabaseDirectory, boolean dontRemoveTargetDatabase) {
        execute(DatabaseURLParser.parseURL(replicaDatabaseURL).getName(), new RemoveDBReplication(forceRemoveIfinUse,
                removeDatabaseDirectory, dontRemoveTargetDatabase, userName, password));
    }

    private static String flag(boolean set, String flag) {
        return set ? flag : "";
    }

    /**
     * The credentials at the end of a command line, as the operation classes put them: -password
     * is left out when empty.
     */
    private String credentials() {
        return " -username " + userName + (password.length() > 0 ? " -password " + password : "");
    }

    private void execute(String databaseName, UtilityOperation operation) {
        execute(databaseName, operation.getCommand());
    }

    /**
     * Sends the command line for the database to the server, prints the reply and throws the
     * server's refusal.
     */
    private void execute(String databaseName, String command) {
        if (LOGGING) LOGGER.entering(LOGNAME, "execute", new Object[]{databaseName, command});
        RPC_ADM_UTILITY rpc;
        try (SocketChannel sc = SocketChannel.open(new InetSocketAddress(host, port))) {
            rpc = new RPC_ADM_UTILITY(sc, databaseName, userName, password, command, null);
            rpc.execute();
        } catch (IOException e) {
            throw new DatastoreException("SERVER_NOT_AVAILABLE", new Object[]{host + ":" + port, e.getMessage()});
        }
        if (rpc.getError() != 0) {
            throw new DatastoreException(String.valueOf(rpc.getError()), new Object[]{rpc.getErrorMessage()});
        }
        if (rpc.getReply().length() > 0) {
            System.out.println(rpc.getReply());
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "execute");
    }
}
