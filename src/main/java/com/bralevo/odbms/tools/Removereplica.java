/*
 * Removes a replica database through ServerAdministration.removeDBReplication. main prints a
 * banner and reads -f, -rmdir and -noremove from the arguments before the last one. It then builds
 * a connection from the host and port found in the last argument and sends the request. Unknown
 * options end the run with status 1 before any connection.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

public class Removereplica {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    private static void printHeader() {
        System.out.println("BRALEVO Utility removereplica for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage removereplica [options] <replicaDatabaseName>");
        System.out.println("options:");
        System.out.println("        [ -f | -rmdir ]");
        System.out.println("        -f              force removing database");
        System.out.println("        -rmdir          remove database directory");
    }

    public static void main(String[] args) {

        printHeader();
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        String databaseURL = args[args.length - 1];
        boolean forceRemoveIfinUse = false;
        boolean removeDatabaseDirectory = false;
        // -noremove sets this flag, which reaches the server as the last argument of
        // removeDBReplication.
        boolean dontRemoveTargetDatabase = false;

        // Each flag only turns on, so its order and any repetition make no difference.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-f")) {
                forceRemoveIfinUse = true;
            } else if (args[i].equals("-rmdir")) {
                removeDatabaseDirectory = true;
            } else if (args[i].equals("-noremove")) {
                dontRemoveTargetDatabase = true;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }
        String databaseName = null;
        String hostName = null;
        int port = defaultPort;
        // The host and port parsed here feed the connection info. "db@srv:5100" gives host srv and
        // port 5100, and a bare "db" leaves hostName null with the default port.
        if (!databaseURL.contains("@")) {
            databaseName = databaseURL;
        } else if (!databaseURL.contains(":")) {
            String[] databaseNameAndHost = databaseURL.split("@");
            databaseName = databaseNameAndHost[0];
            hostName = databaseNameAndHost[1];
        } else {
            String[] databaseNameAndHostAndPort = databaseURL.split("@");
            databaseName = databaseNameAndHostAndPort[0];
            String[] hostNameAndPort = databaseNameAndHostAndPort[1].split(":");
            hostName = hostNameAndPort[0];
            port = Integer.parseInt(hostNameAndPort[1]);
        }
        ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
        ServerAdministration admin = new ServerAdministration(info);
        // The whole last argument, for example "db@srv:5100", is passed as the replica name. The
        // force, remove-directory and no-remove flags follow it in that order.
        admin.removeDBReplication(databaseURL, forceRemoveIfinUse, removeDatabaseDirectory, dontRemoveTargetDatabase);
    }

}
