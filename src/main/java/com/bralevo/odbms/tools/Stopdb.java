/*
 * Stops a database on a server. main prints a banner, reads -f, -s and -st from every argument
 * except the last, and splits the last into name, host and port. It then passes the three flags to
 * ServerAdministration.stopDB. An unknown option exits with status 1 before any connection is
 * built.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

public class Stopdb {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    private static void printHeader() {
        System.out.println("BRALEVO Utility stopdb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage stopdb [options] <databaseName>");
        System.out.println("options:");
        System.out.println("        [ -f | -s | -st ]");
        System.out.println("        -f              force killing all active transcations");
        System.out.println("        -s              wait for update RPC's to be done");
        System.out.println("        -st             wait for all active transactions to be done");
    }

    public static void main(String[] args) {

        printHeader();
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        String databaseURL = args[args.length - 1];
        // The three flags are independent and default to false, so "-f -st db" sets both force and
        // wait-for-transactions.
        boolean forceKillActiveTransactions = false;
        boolean waitForUpdateRPC = false;
        boolean waitForAllTransactions = false;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-f")) {
                forceKillActiveTransactions = true;
            } else if (args[i].equals("-s")) {
                waitForUpdateRPC = true;
            } else if (args[i].equals("-st")) {
                waitForAllTransactions = true;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }
        String databaseName = null;
        String hostName = null;
        int port = defaultPort;
        // An argument such as "db@" splits into one element, so reading index 1 in the branch
        // below throws ArrayIndexOutOfBoundsException.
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
        // Flags go to stopDB in the order force, wait for update RPCs, wait for all transactions.
        admin.stopDB(databaseName, forceKillActiveTransactions, waitForUpdateRPC, waitForAllTransactions);
    }

}
