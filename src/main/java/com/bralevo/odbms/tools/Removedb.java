/*
 * Removes a database on a server. main prints a banner, turns the options before the final
 * argument into two flags, splits the final argument into name, host and port, and hands them to
 * ServerAdministration.removeDB. Any unknown option exits with status 1 before a connection is
 * made.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

public class Removedb {

    /**
     * This port is used unless the URL gives ":port". BRALEVO_SERVICE_PORT overrides 5019.
     */
    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    private static void printHeader() {
        System.out.println("BRALEVO Utility removedb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage removedb [options] <databaseName>");
        System.out.println("options:");
        System.out.println("        [ -f | -rmdir ]");
        System.out.println("        -f              force removing database");
        System.out.println("        -rmdir          remove database directory");
    }

    public static void main(String[] args) {

        printHeader();
        // An empty argument list has no name to read, so usage is printed and the run ends before
        // args[args.length - 1] is reached.
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        String databaseURL = args[args.length - 1];
        // Both flags start false. Repeating an option only sets the same flag again, and -f and
        // -rmdir may be combined.
        boolean forceRemoveIfinUse = false;
        boolean removeDatabaseDirectory = false;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-f")) {
                forceRemoveIfinUse = true;
            } else if (args[i].equals("-rmdir")) {
                removeDatabaseDirectory = true;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }
        String databaseName = null;
        String hostName = null;
        int port = defaultPort;
        // "db" keeps hostName null and the default port. "db@srv" adds a host. "db@srv:5100" also
        // sets the port, and a non-numeric port throws NumberFormatException.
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
        // removeDB takes the directory flag before the force flag, which is the reverse of the
        // order the flags are declared above.
        admin.removeDB(databaseName, removeDatabaseDirectory, forceRemoveIfinUse);
    }

}
