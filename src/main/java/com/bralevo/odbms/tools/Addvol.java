package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.admin.ServerAdministration;

/**
 * <i>ADDVOL</i> (database volume addition) executable utility reference class. <br>Adds a data volume to a database
 * through the server administration.
 * <p><pre>
 *Usage addvol parameters [options] <databaseName>
 *=================================================================================================================================
 *parameters:
 *      -volName volName    logical name of the volume
 *      -volPath volPath    path of volume device/file
 *options:
 *      -volSize volSize    size of the volume in M, G or T
 *      -extSize extSize    extent size
 *      -i                  pre-allocate and initialize the volume
 *      <databaseName>      database name, optionally as name@host or name@host:port
 * </pre></p>
 * Example <code>Addvol -volName fat -volPath /tmp/demoFat -volSize 400M demo@localhost:5019</code>
 */

public class Addvol
{

	/**
	 * Port used when the database argument has no ":port" part. A non-numeric BRALEVO_SERVICE_PORT
	 * makes parseInt throw while the class initializes, before main runs.
	 */
	private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;

	/** prints header lines */
	private static void printHeader()
	{
		System.out.println("BRALEVO Utility addvol for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}

	/** prints useage help lines */
	private static void printUsage()
	{
		System.out.println("Usage addvol parameters [options] <databaseName>");
		System.out.println("parameters:");
		System.out.println("        -n volName      logical name for volume");
		System.out.println("        -p volPath      path of volume device/file");
		System.out.println("options:");
		System.out.println("        -s volSize      volume size, default to 128M");
		System.out.println("        -e extSize      extent size, default to use backend profile");
		System.out.println("        -i              pre-allocate and initialize volume");
	}

	/**
	 * adds a data volume to the given database through the server administration
	 */
	public static void main(String[] args)
	{
		printHeader();
		// With fewer than three arguments, the usage text prints and the process exits with status
		// 1. The check does not confirm that -volName or -volPath was given, so an omitted one
		// reaches the server as null.
		if(args.length < 3) {
			printUsage();
			System.exit(1);
		}
		// The last argument is always the database, so options are only read from the arguments
		// before it.
		String databaseURL = args[args.length - 1];
		String volName = null;
		String volPath = null;
		Long volSize = null;
		Integer extentSize = null;
		boolean initVolume = false;
		for(int i = 0; i < (args.length - 1); i++) {
			if(args[i].equals("-i")) {
				initVolume = true;
			} else if(args[i].equals("-volName")) {
				// A value option placed directly before the database has no value of its own. It
				// is skipped and its field stays null.
				if(i + 1 < args.length - 1) {
					volName = args[++i];
				}
			} else if(args[i].equals("-volPath")) {
				if(i + 1 < args.length - 1) {
					volPath = args[++i];
				}
			} else if(args[i].equals("-volSize")) {
				if(i + 1 < args.length - 1) {
					// The value is converted to megabytes: "400M" gives 400, "2G" gives 2048 and
					// "1T" gives 1048576.
					String size = args[++i];
					// size is expressed in megabytes
					int multiplier = 1;
					if(size.endsWith("T")) {
						multiplier = 1024 * 1024;
					} else if(size.endsWith("G")) {
						multiplier = 1024;
					} else if(size.endsWith("M")) {
						multiplier = 1;
					} else {
						System.out.println("Invalid Size " + size);
						System.exit(1);
					}
					// The one-character suffix is removed before parsing. A non-numeric prefix
					// such as "xM" throws NumberFormatException.
					volSize = Long.valueOf(size.substring(0, size.length() - 1));
					volSize = volSize * multiplier;
				}
			} else if(args[i].equals("-extSize")) {
				if(i + 1 < args.length - 1) {
					extentSize = Integer.valueOf(args[++i]);
				}
			} else {
				System.out.println("Invalid Parameter " + args[i]);
				System.exit(1);
			}
		}

		String databaseName = null;
		String hostName = null;
		int port = defaultPort;
		// The accepted forms are "demo" (host null, default port), "demo@host" and
		// "demo@host:5019". A ":" without "@" falls into this first branch and stays part of the
		// name.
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
		// only in the admin call.
		ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
		ServerAdministration admin = new ServerAdministration(info);
		admin.addDBDataVolume(databaseName, volName, volPath, volSize, extentSize, initVolume);
	}

}
