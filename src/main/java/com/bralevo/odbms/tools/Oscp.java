/*
 * Prints product version and environment details from the command line. main walks every argument
 * in order and handles each one on its own, so "-v -l" prints the short version and then the full
 * number. Version numbers come from Version.get(), and the -i report adds three environment
 * variables. Options that print a not-implemented message exit with status -1 at that point, so
 * output from earlier arguments is already printed.
 */
package com.bralevo.odbms.tools;

import com.bralevo.core.version.Version;

public class Oscp {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

    private static void printHeader() {
        System.out.println("BRALEVO Utility oscp for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage oscp [options] ");
        System.out.println("options:");
        System.out.println("        -d              database path ( not implemented )");
        System.out.println("        -i              environment information ( partial implemented");
        System.out.println("        -l              product version number with patch and build number");
        System.out.println("        -n              dbid node name ( not implemented )");
        System.out.println("        -o              osc-dbid path ( not implemented )");
        System.out.println("        -p              Bralevo Runtime path ( not implemented )");
        System.out.println("        -r              Bralevo root path ( not implemented )");
        System.out.println("        -v              product version number");
        System.out.println("        -b              ODBMS and cxx patch informations ( not implemented )");
    }

    public static void main(String[] args) {

        // With no arguments only the usage text is shown and the tool exits with status 1.
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-l")) {
                // Joins three parts with dots as number.patch.build, each read through a separate
                // Version.get() call.
                System.out.println(Version.get().getNumber() + "." + Version.get().getPatchNumber() + "." + Version.get().getBuildNumber());
            } else if (args[i].equals("-v")) {
                System.out.println(Version.get().getNumber());
            } else if (args[i].equals("-d")) {
                // From here, each option without output of its own prints its name and stops the
                // loop with status -1.
                System.out.println("-d not implemented");
                System.exit(-1);
            } else if (args[i].equals("-i")) {
                System.out.println("Bralevo Product Version: " + Version.get().getNumber());
                System.out.println("Bralevo Root Path: not implemented");
                System.out.println("Bralevo Runtime Path: not implemented");
                System.out.println("Bralevo DB Directory: not implemented");
                System.out.println("Bralevo osc-dbid node name: not implemented");
                System.out.println("Bralevo osc-dbid path: not implemented");
                // System.getenv returns null for an unset variable, and string concatenation then
                // prints the literal "null".
                System.out.println("BRALEVO_ROOT: " + System.getenv("BRALEVO_ROOT"));
                System.out.println("BRALEVO_DB: " + System.getenv("BRALEVO_DB"));
                System.out.println("BRALEVO_DBID: " + System.getenv("BRALEVO_DBID"));
            } else if (args[i].equals("-n")) {
                System.out.println("-n not implemented");
                System.exit(-1);
            } else if (args[i].equals("-o")) {
                System.out.println("-o not implemented");
                System.exit(-1);
            } else if (args[i].equals("-p")) {
                System.out.println("-p not implemented");
                System.exit(-1);
            } else if (args[i].equals("-r")) {
                System.out.println("-r not implemented");
                System.exit(-1);
            } else if (args[i].equals("-b")) {
                System.out.println("-b not implemented");
                System.exit(-1);
            } else if (args[i].startsWith("@")) {
                System.out.println(args[i] + " ignored");
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }
    }


}
