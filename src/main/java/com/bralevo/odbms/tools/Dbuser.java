package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatabaseImp;
import com.bralevo.odbms.DatastoreUserPrivileg;
import com.bralevo.odbms.DatastoreUserRole;
import com.bralevo.odbms.admin.ServerAdministration;

/**
 * <i>DBUSER</i> (database access list management) executable utility reference class.
 *<p><pre>
 *Usage dbuser <command> [options] <databaseName>
 *command:
 *       '-list'                     list database user access list ( not implemented )
 *       '-add'                     add user to database access list
 *       '-delete'                    delete user from access list
 *       '-chpasswd'           change the password for an existing user
 *options:
 *      -n name         user name
 *      -passwd password password
 *      -opasswd old-password  old password
 *      -m r | rw       access mode
 *      -role DBA | NORMAL  user role
 * </pre></p>
 * Example <code>dbuser -add -n someuser -passwd secret -role DBA demo@localhost:5019</code>
 */

public class Dbuser
{

	/**
	 * Port used when the database argument has no ":port" part. A non-numeric BRALEVO_SERVICE_PORT
	 * throws while the class initializes.
	 */
	private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null) ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : 5019;
	
	/** prints header lines */
	private static void printHeader()
	{
		System.out.println("BRALEVO Utility dbuser for Java");
		System.out.println("Copyright by Bralevo Corp. 2011");
	}

	/** prints useage help lines */
	private static void printUsage()
	{
		System.out.println("Usage dbuser <command> [options] <databaseName>");
		System.out.println("command:");
		System.out.println("        -list           list database user access list ( not implemented )");
		System.out.println("        -add            add user to database access list");
		System.out.println("                        '-n' or '-P' options required , '-passwd' , '-role DBA' options maybe specified");
		System.out.println("        -delete         delete user from access list");
		System.out.println("                        '-n' or '-P' options required , '-passwd'");
		System.out.println("        -chpasswd       change the password for an existing user");
		System.out.println("                        '-n' options required '-opasswd and '-passwd' options may be specified");
		System.out.println("options:");
		System.out.println("        -n name         user name");
		System.out.println("        -passwd password password");
		System.out.println("        -opasswd old-password  old password");
		System.out.println("        -P              public access");
		System.out.println("        -m r | rw       acess mode");
		System.out.println("        -role DBA       give the user DBA rights");
	}

	/**
	 * manages the database user access list through the server administration;
	 * the first of <b>-add</b>, <b>-delete</b>, <b>-chpasswd</b> given is executed
	 */
	public static void main(String[] args)
	{
		printHeader();
		// A lone database argument passes this check. With no command given, none of the admin
		// calls below run and the process ends without output beyond the header.
		if(args.length < 1) {
			printUsage();
			System.exit(1);
		}
		String databaseURL = args[args.length - 1];
		boolean listDatabase = true;
		boolean addUser = false;
		boolean deleteUser = false;
		boolean changeUserPassword = false;
		String userName = null;
		String userPassword = null;
		String oldUserPassword = null;
		// Privilege defaults to read-write and role to NORMAL. These apply only when adding a user
		// and -m or -role does not change them.
		DatastoreUserPrivileg userPrivileg = DatastoreUserPrivileg.READ_WRITE;
		DatastoreUserRole userRole = DatastoreUserRole.NORMAL;
		// Command flags may be combined, but only one runs. Precedence is add, then delete, then
		// chpasswd.
		for(int i = 0; i < (args.length - 1); i++) {
			if(args[i].equals("-list")) {
				System.out.println("-list not implemented");
				System.exit(-1);
			} else if(args[i].equals("-add")) {
				addUser = true;
			} else if(args[i].equals("-delete")) {
				deleteUser = true;
			} else if(args[i].equals("-chpasswd")) {
				changeUserPassword = true;
			} else if(args[i].equals("-n")) {
				// A value option placed directly before the database has no value. It is skipped
				// and the field stays null, so a missing -n sends a null user name.
				if(i + 1 < args.length - 1) {
					userName = args[++i];
				}
			} else if(args[i].equals("-passwd")) {
				if(i + 1 < args.length - 1) {
					userPassword = args[++i];
				}
			} else if(args[i].equals("-opasswd")) {
				if(i + 1 < args.length - 1) {
					oldUserPassword = args[++i];
				}
			} else if(args[i].equals("-m")) {
				if(i + 1 < args.length - 1) {
					String mode = args[++i];
					// Only the exact strings "r" and "rw" are accepted. Case matters, so "RW"
					// exits with status 1.
					if(mode.equals("r")) {
						userPrivileg = DatastoreUserPrivileg.READ;
					} else if(mode.equals("rw")) {
						userPrivileg = DatastoreUserPrivileg.READ_WRITE;
					} else {
						System.out.println("Invalid mode " + mode);
						System.exit(1);
					}
				}
			} else if(args[i].equals("-role")) {
				if(i + 1 < args.length - 1) {
					String role = args[++i];
					// Only the exact uppercase "DBA" and "NORMAL" are accepted. Any other value
					// exits with status 1.
					if(role.equals("DBA")) {
						userRole = DatastoreUserRole.DBA;
					} else if(role.equals("NORMAL")) {
						userRole = DatastoreUserRole.NORMAL;
					} else {
						System.out.println("Invalid role " + role);
						System.exit(1);
					}
				}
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

		ConnectionInfo info = new ConnectionInfo(new DatabaseImp("", hostName, port), System.getProperty("user.name"), "");
		ServerAdministration admin = new ServerAdministration(info);
		// Delete uses only the user name, and any password options are ignored for it. Role and
		// privilege reach the server only through add.
		if(addUser)
			admin.addDBUser(databaseName, userName, userPassword, userRole, userPrivileg);
		else if(deleteUser)
			admin.removeDBUser(databaseName, userName);
		else if(changeUserPassword)
			admin.changeDBUserPassword(databaseName, userName, oldUserPassword, userPassword);

	}

}
