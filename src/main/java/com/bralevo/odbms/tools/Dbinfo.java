package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.DatastoreMode;
import com.bralevo.odbms.admin.ServerAdministration;

/**
 * <i>DBINFO</i> (database information modification) executables utility reference class. Change the database mode.
 * A database's mode allows it to operate in a specific manner.
 *<p><pre>
 *Usage dbinfo <options> <databaseName>
 *=================================================================================================================================
 *options:
 *      -m		set multi-user mode
 *      -0		set unstartable mode
 *      -1		set DBA-only single-connection mode
 *      -d		set DBA-only multi-connection mode
 *      -p 		print existing database mode ( not implemented)
 *		-c		create a new .lock file ( not implemented)
 *		-r		set read-only mode 
 * </pre></p>
 * Example <code>dbinfo -m demo@localhost:5019</code> <i>this example sets multiuser mode for database demo on localhost, port 5019</i>
 */

public class Dbinfo
{

	/**
	 * Port used when the database argument has no ":port" part. A non-numeric BRALEVO_SERVICE_PORT
	 * throws while the class initializes.
	 */
	private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;
	
	/** prints header lines */
	private static void printHeader()
	{
		System.out.println("BRALEVO Utility dbinfo for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}

	/** prints useage help lines */
	private static void printUsage()
	{
		System.out.println("Usage dbinfo <options> <databaseName>");
		System.out.println("options:");
		System.out.println("        [ -m | -0 | -1 | -d ]");
		System.out.println("        -m              set multi-user mode");
		System.out.println("        -0              set unstartable mode");
		System.out.println("        -1              set DBA-only single-connection mode");
		System.out.println("        -d              set DBA-only multi-connection mode");
		System.out.println("        -p              print existing database mode ( not implemented )");
		System.out.println("        -c              create a new .lock file ( not implemented )");
		System.out.println("        -r              set read-only mode");
	}

	/**
	 * changes the mode of the given database
	 * <ul>
	 * 	<li>one of <b>-m, -0, -1, -d, -r</b> options should be specified</li>
	 * 	<li>dbName must be specified, optionally as name@host or name@host:port</li>
	 * </ul> */
	public static void main(String[] args)
	{
		printHeader();
		// At least one option plus the database is required. Every option either sets the mode or
		// exits, so mode is never null at changeDBMode.
		if(args.length < 2) {
			printUsage();
			System.exit(1);
		}
		String databaseURL = args[args.length - 1];
		DatastoreMode mode = null;
		// When several mode options are given, the last one wins. For example, "-m -r demo" sets
		// read-only.
		for(int i = 0; i < (args.length - 1); i++) {
			if(args[i].equals("-m")) {
				mode = DatastoreMode.MULTIUSER;
			} else if(args[i].equals("-0")) {
				mode = DatastoreMode.UNSTARTABLE;
			} else if(args[i].equals("-1")) {
				mode = DatastoreMode.DBAONLY_SINGLE;
			} else if(args[i].equals("-d")) {
				mode = DatastoreMode.DBAONLY_MULTI;
			} else if(args[i].equals("-p")) {
				// -p and -c exit with status -1, which keeps them apart from the status 1 used for
				// invalid input.
				System.out.println("-p not implemented");
				System.exit(-1);
			} else if(args[i].equals("-c")) {
				System.out.println("-c not implemented");
				System.exit(-1);
			} else if(args[i].equals("-r")) {
				mode = DatastoreMode.READ_ONLY;
			} else {
				System.out.println("Invalid Parameter " + args[i]);
				System.exit(1);
			}
		}

		String databaseName = null;
		String hostName = null;
		int port = defaultPort;
		// The accepted forms are "demo", "demo@host" and "demo@host:5019". Without "@", host stays
		// null and the default port applies.
		if(!databaseURL.contains("@")) {
			databaseName = databaseURL;
		} else if(!databaseURL.contains(":")) {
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
		// Connects as the current OS user with an empty password. The database itself is named
		// only in the changeDBMode call.
		ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
		ServerAdministration admin = new ServerAdministration(info);
		admin.changeDBMode(databaseName, mode);

	}

}
