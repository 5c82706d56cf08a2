package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

import java.util.HashSet;
import java.util.Set;

/**
 * <i>COMPAREDB</i> (database comparison) utility compares two databases through the server administration.
 * <p><pre>
 *Usage comparedb [options] <databaseName> <otherDatabaseName>
 *=================================================================================================================================
 *options:
 *      -value                          compare object values
 *      -fullcompare                    list all the differences
 *      -advanced                       advanced class compare
 *      -classes <class1> <class2> ...  compare only the listed classes
 * </pre></p>
 * Example <code>Comparedb oldBackUp demo@localhost</code>
 */
public class Comparedb {

    /**
     * Port used when the first database argument has no ":port" part. A non-numeric
     * BRALEVO_SERVICE_PORT throws while the class initializes.
     */
    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    /** prints header lines */
    private static void printHeader() {
        System.out.println("BRALEVO Utility comparedb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    /** prints useage help lines */
    private static void printUsage() {
        System.out.println("Usage comparedb [options] <databaseName> <otherDatabaseName>\u00e2");
        System.out.println("options:");
        System.out.println("        -value          compare object values");
        System.out.println("        -advanced -classes <class1> <class2> compare only the listed classes");
        System.out.println("        -classes <class1> <class2> compare only the listed classes");
        System.out.println("        -fullcompare    list all the differences");
    }

    public static void main(String[] args) {
        printHeader();
        // The last two arguments are always the two databases. Only the arguments before them are
        // read as options.
        if (args.length < 2) {
            printUsage();
            System.exit(1);
        }
        String databaseURL = args[args.length - 2];
        String otherDatabaseURL = args[args.length - 1];
        boolean compareObjectValues = false;
        boolean fullCompare = false;
        boolean advancedClassCompare = false;
        // Stays empty when -classes is absent. Because it is a set, a class listed twice is kept
        // once.
        Set classes = new HashSet();

        for (int i = 0; i < (args.length - 2); i++) {
            if (args[i].equals("-value")) {
                compareObjectValues = true;
            } else if (args[i].equals("-fullcompare")) {
                fullCompare = true;
            } else if (args[i].equals("-advanced")) {
                advancedClassCompare = true;
            } else if (args[i].equals("-classes")) {
                // Class names are collected until an argument starting with "-" appears or until
                // the two database arguments are reached, so a class name cannot begin with "-".
                i++;
                while (i < args.length - 2 && !args[i].startsWith("-")) {
                    classes.add(args[i++]);
                }
                // step back so the loop increment lands on the next option
                i--;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }

        String databaseName = null;
        String hostName = null;
        int port = defaultPort;
        // Only the first database argument is split into host and port. These choose the server
        // the admin connects to.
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
        // Both database arguments are passed exactly as typed, including any "@host:port" part.
        admin.compareDB(databaseURL, otherDatabaseURL, compareObjectValues, fullCompare, advancedClassCompare, classes);
    }

}
