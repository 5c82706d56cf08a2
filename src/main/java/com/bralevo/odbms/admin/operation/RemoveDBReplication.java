/*
 * Builds the removereplica argument line. The -rmdir, -f and -noremove switches are added in that
 * fixed order when their flags are set, followed by -username and then -password only when it is
 * non-null and non-empty.
 */
package com.bralevo.odbms.admin.operation;

public class RemoveDBReplication implements UtilityOperation {

	private final String command = "removereplica";

	private boolean dontRemoveTargetDatabase = false;

	private boolean removeDatabaseDirectory = false;

	private boolean forceRemoveIfinUse = false;

	private String username = System.getProperty("user.name");

	private String password = "";

	/**
	 * The parameter order here (force, rmdir, noremove) differs from both the field order and the
	 * emitted switch order, so positional callers must follow this signature.
	 */
	public RemoveDBReplication(boolean forceRemoveIfinUse,
			boolean removeDatabaseDirectory, boolean dontRemoveTargetDatabase,
			String username, String password) {
		super();

		this.dontRemoveTargetDatabase = dontRemoveTargetDatabase;
		this.removeDatabaseDirectory = removeDatabaseDirectory;
		this.forceRemoveIfinUse = forceRemoveIfinUse;

		this.username = username;
		this.password = password;
	}

	public String getCommand() {

		String commandline = command;
		//-rmdir
		if (removeDatabaseDirectory) {
			commandline += " -rmdir";
		}
		//-f
		if (forceRemoveIfinUse) {
			commandline += " -f";
		}
		//-noremove
		if (dontRemoveTargetDatabase) {
			commandline += " -noremove";
		}
		//-username
		commandline += " -username " + username;

		//password
		if ((password != null) && (!password.equals(""))) {
			commandline += " -password " + password;
		}

		return commandline;
	}

}
