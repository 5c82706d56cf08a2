package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

/**
 * <i>CREATEDB</i> (database creation) executable utility reference class.
 * Creates a database through the server administration.
 * <p><pre>
 *Usage createdb [options] <databaseName>
 *=================================================================================================================================
 *	options :
 *      -i      pre-allocate and initialize the database
 *      -il     pre-initialize the physical and logical logs to logvolmaxsize
 *      <databaseName>	is mandatory, optionally as name@host or name@host:port
 *  </pre></p>
 *  Example 
 *  
 *  to create database <i>demo</i> on localhost:
 *  <code>createdb demo</code>
 */

public class Createdb
{

	/**
	 * Port used when the database argument has no ":port" part. A non-numeric BRALEVO_SERVICE_PORT
	 * throws while the class initializes.
	 */
	private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;
	
	/** prints header lines */
	private static void printHeader()
	{
		System.out.println("BRALEVO Utility createdb for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}

	/** prints useage help lines */
	private static void printUsage()
	{
		System.out.println("Usage createdb [options] <databaseName>");
		System.out.println("options:");
		System.out.println("        [ -i | -il ]");
		System.out.println("        -i              pre-allocate and initialize the database");
		System.out.println("        -il             pre-initialize the physical and logocal logs to logvolmaxsize");
	}

	/**
	 * invoke ServerAdministration method createDB
	 * <ul>
	 *  <li>optional parameters <b>-i</b> initializes the database and <b>-il</b> initializes the log volumes</li>
	 * 	<li>dbname must be specified</li>
	 * </ul>
	 */
	public static void main(String[] args)
	{
		printHeader();
		// A single argument is enough. It is taken as the database, and no options are read.
		if(args.length < 1) {
			printUsage();
			System.exit(1);
		}
		String databaseURL = args[args.length - 1];
		boolean initDatabase = false;
		boolean initLogVolumes = false;
		// -i and -il may be combined or repeated. Any other argument before the database exits
		// with status 1.
		for(int i = 0; i < (args.length - 1); i++) {
			if(args[i].equals("-i")) {
				initDatabase = true;
			} else if(args[i].equals("-il")) {
				initLogVolumes = true;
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
		// only in the createDB call.
		ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
		ServerAdministration admin = new ServerAdministration(info);
		admin.createDB(databaseName, initDatabase, initLogVolumes);
	}

}
