/*
 * Starts a named database on a server. main requires exactly one argument, splits it into name,
 * host and port, and calls ServerAdministration.startDB as the local OS user.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

public class Startdb {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    private static void printHeader() {
        System.out.println("BRALEVO Utility startdb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage startdb [options] <databaseName>");
    }

    public static void main(String[] args) {

        printHeader();
        // Only a single argument is accepted, so any option word or a second name prints usage and
        // exits with status 1.
        if (args.length != 1) {
            printUsage();
            System.exit(1);
        }
        String databaseURL = args[args.length - 1];
        String databaseName = null;
        String hostName = null;
        int port = defaultPort;
        // "db@srv:5100" gives name db, host srv and port 5100. Without ":port" the default
        // applies, taken from BRALEVO_SERVICE_PORT or 5019.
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
        // With a bare name, hostName is still null when passed to DatabaseImp. A bad port above
        // throws NumberFormatException before this point.
        ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
        ServerAdministration admin = new ServerAdministration(info);
        admin.startDB(databaseName);
    }

}
