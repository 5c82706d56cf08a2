package com.bralevo.odbms;

import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_TXN_COMMIT;
import com.bralevo.stub.DatabaseServer;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.function.Function;

/**
 * New databases on one database server stand-in, shared by the tests of a JVM, and sessions on
 * them.
 */
public final class StandIn {

    static final String USER = System.getProperty("user.name");
    private static DatabaseServer server;
    private static int databases;

    /**
     * A session with an active transaction on a new database.
     */
    public static synchronized DatastoreManager newDatabase() throws IOException {
        if (server == null) server = new DatabaseServer(0).start();
        DatabaseImp db = new DatabaseImp("db" + ++databases, "localhost", server.getPort());
        ServerAdministration admin = new ServerAdministration(new ConnectionInfo(db, USER, ""));
        admin.makeDB(db.getName());
        admin.createDB(db.getName());
        admin.startDB(db.getName());
        return session(db);
    }

    /**
     * Commits the session's transaction, then opens a session of a new factory on its database.
     */
    public static DatastoreManager newSession(DatastoreManager dm) {
        if (dm.isTransactionActive()) dm.commitTransaction();
        return session(dm.getPrimaryDatastoreInfo().getDatabase());
    }

    private static DatastoreManager session(com.bralevo.core.jdo.Database db) {
        DatastoreManager dm = new DatastoreManagerFactory(new ConnectionInfo(db, USER, ""), null).getDatastoreManager();
        dm.beginTransaction();
        return dm;
    }

    /**
     * Runs a request on a connection of its own to the session's database, and commits.
     *
     * @return the server's error code
     */
    public static int request(DatastoreManager dm, Function<SocketChannel, RPC> request) throws IOException {
        Connection c = new Connection(new ConnectionInfo(dm.getPrimaryDatastoreInfo().getDatabase(), USER, ""), null, null);
        c.open(0, 0);
        try {
            int error = request.apply(c.getSocketChannel(0)).execute();
            new RPC_TXN_COMMIT(c.getSocketChannel(0), null).execute();
            return error;
        } finally {
            c.close();
        }
    }
}
