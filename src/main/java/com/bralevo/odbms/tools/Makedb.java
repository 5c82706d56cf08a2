/*
 * Creates a database on a server from the command line. main prints a banner, reads the options
 * before the final argument to pick a group or personal datastore type, splits the final argument
 * into database name, host and port, and asks ServerAdministration to make the database. Every
 * option other than -g and -p ends the process before any server is contacted. The port stays at
 * the class-level default unless the argument carries its own.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.admin.ServerAdministration;

public class Makedb {

    /**
     * If BRALEVO_SERVICE_PORT is set, it replaces 5019 as the port used when the name has no
     * ":port". It is read once at class load, and a non-numeric value throws NumberFormatException
     * there, so main never runs.
     */
    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    private static void printHeader() {
        System.out.println("BRALEVO Utility makedb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage makedb [options] <databaseName>");
        System.out.println("options:");
        System.out.println("        [ -g | -p ]");
        System.out.println("        -g              group database");
        System.out.println("        -p              personal database");
        System.out.println("        -owner user     make user as owner of database directory ( not implemented )");
        System.out.println("        -cpprofile db   copy profiles from specified database directory ( not implemented )");
        System.out.println("        -nofeprofile    do not create front-end profile ( not implemented )");
        System.out.println("        -logging        turn logging on ( not implemented )");
        System.out.println("        -locking        turn locking on ( not implemented )");
        System.out.println("        -locking        turn locking on ( not implemented )");
        System.out.println("        -sglatch        turn multi latch off ( not implemented )");
        System.out.println("        -promptpasswd   prompt for DBA's password ( not implemented )");
        System.out.println("        -beprofile      copy server profile file from specified localtion ( not implemented )");
        System.out.println("        -feprofile      copy application profile file from specified localtion ( not implemented )");
    }

    public static void main(String[] args) {

        printHeader();
        // Without at least one argument there is no database name to read, so the tool exits with
        // status 1 before args[args.length - 1] could throw.
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        // The last argument is always the database name, so "makedb -p" alone treats "-p" as the
        // name and parses no options.
        String databaseURL = args[args.length - 1];
        // GROUP applies when neither -g nor -p is given. If both appear, the later one wins, so
        // "-p -g db" makes a group database.
        DatastoreType type = DatastoreType.GROUP;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-g")) {
                type = DatastoreType.GROUP;
            } else if (args[i].equals("-p")) {
                type = DatastoreType.PERSONAL;
            } else if (args[i].equals("-owner")) {
                System.out.println("-owner not implemented");
                System.exit(-1);
            } else if (args[i].equals("-cpprofile")) {
                System.out.println("-cpprofile not implemented");
                System.exit(-1);
            } else if (args[i].equals("-nofeprofile")) {
                System.out.println("-nofeprofile not implemented");
                System.exit(-1);
            } else if (args[i].equals("-logging")) {
                System.out.println("-logging not implemented");
                System.exit(-1);
            } else if (args[i].equals("-locking")) {
                System.out.println("-locking not implemented");
                System.exit(-1);
            } else if (args[i].equals("-sglatch")) {
                System.out.println("-sglatch not implemented");
                System.exit(-1);
            } else if (args[i].equals("-promptpasswd")) {
                System.out.println("-promptpasswd not implemented");
                System.exit(-1);
            } else if (args[i].equals("-beprofile")) {
                System.out.println("-beprofile not implemented");
                System.exit(-1);
            } else if (args[i].equals("-feprofile")) {
                System.out.println("-feprofile not implemented");
                System.exit(-1);
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }
        String databaseName = null;
        String hostName = null;
        int port = defaultPort;
        // "db" leaves hostName null and keeps the default port. "db@srv" sets the host.
        // "db@srv:5100" also sets port 5100.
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
            // A port that is not a number throws NumberFormatException here. An argument like
            // "db@srv:" splits to a single element, so reading index 1 throws
            // ArrayIndexOutOfBoundsException.
            port = Integer.parseInt(hostNameAndPort[1]);
        }
        // The connection runs as the local OS user from the user.name system property, with empty
        // strings for the DatabaseImp first argument and the ConnectionInfo third argument.
        ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
        ServerAdministration admin = new ServerAdministration(info);
        admin.makeDB(databaseName, type);
    }

}
