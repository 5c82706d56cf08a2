package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

/**
 * <i>CREATEREPLICA</i> (database replica creation) executables utility reference class.
 * Creates a replica of a database through the server administration.
 * <p><pre>
 *Usage createreplica [options] <databaseName> <replicaDatabaseName>
 *=================================================================================================================================
 *options:
 *      -i		pre-allocate and initialize the database
 *      -nocreate	copy to existing database
 *      -nocopy		setup replica information only
 *      -threads N	fork N threads for copying
 *      -batchsize M copy M objects per transaction
 * </pre></p>
 *  Example <code>Createreplica demo@localhost:5019 demoReplicaDB</code>
 * <i> creates a replica <b>demoReplicaDB</b> of <b>demo</b> (running on localhost)</i>
 */

public class Createreplica
{

		/**
		 * Port used when the source database argument has no ":port" part. A non-numeric
		 * BRALEVO_SERVICE_PORT throws while the class initializes.
		 */
		private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;
	
	/** prints header lines */
	private static void printHeader()
	{
		System.out.println("BRALEVO Utility createreplica for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}

	/** prints useage help lines */
	private static void printUsage()
	{
		System.out.println("Usage createreplica [options] <databaseName> <replicaDatabaseName>");
		System.out.println("options:");
		System.out.println("        -i              pre-allocate and initialize the database");
		System.out.println("        -nocreate       copy to existing database");
		System.out.println("        -nocopy         setup replica information only");
		System.out.println("        -threads N      fork N threads for copying");
		System.out.println("        -batchsize M    copy M objects per transaction (default = 1000)");
	}

	/**
	 * invoke server admin utility <code>createDBReplication</code> method <br>
	 *      <databaseName> and <replicaDatabaseName> are mandatory
	 */
	public static void main(String[] args)
	{
		printHeader();
		if(args.length < 2) {
			printUsage();
			System.exit(1);
		}
		// The second-to-last argument is always the source and the last is always the replica.
		// Options are read only from the arguments before both.
		String databaseURL = args[args.length - 2];
		String replicaDatabaseURL = args[args.length - 1];
		boolean initDatabase = false;
		boolean optimizeCopy = false;
		boolean noLocking = false;
		Integer threads = null;
		Integer batchsize = null;
		boolean dontCreateTargetDatabase = false;
		boolean dontCopyToTargetDatabase = false;
		for(int i = 0; i < (args.length - 2); i++) {
			if(args[i].equals("-i")) {
				initDatabase = true;
			} else if(args[i].equals("-nocreate")) {
				// -nocreate and -nocopy are independent flags. Both may be set at once.
				dontCreateTargetDatabase = true;
			} else if(args[i].equals("-nocopy")) {
				dontCopyToTargetDatabase = true;
			} else if(args[i].equals("-threads")) {
				// -threads or -batchsize placed directly before the databases has no value. It is
				// skipped and stays null. A non-numeric value throws NumberFormatException.
				if(i + 1 < args.length - 2) {
					threads = Integer.valueOf(args[++i]);
				}
			} else if(args[i].equals("-batchsize")) {
				if(i + 1 < args.length - 2) {
					batchsize = Integer.valueOf(args[++i]);
				}
			} else {
				System.out.println("Invalid Parameter " + args[i]);
				System.exit(1);
			}
		}

		String databaseName = null;
		String hostName = null;
		int port = defaultPort;
		// Only the source argument is split into host and port. These choose the server the admin
		// connects to.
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
		ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
		ServerAdministration admin = new ServerAdministration(info);
		// Both database arguments are passed whole, including any "@host:port" part. threads and
		// batchsize may be null.
		admin.createDBReplication(  databaseURL, replicaDatabaseURL, initDatabase, optimizeCopy, noLocking, threads, batchsize, dontCreateTargetDatabase, dontCopyToTargetDatabase);
	}

}
