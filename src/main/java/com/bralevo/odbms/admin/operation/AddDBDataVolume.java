package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreException;

public class AddDBDataVolume implements UtilityOperation {

	private final String command = "addvol";

	private String volumeName;

	private String volumePath;

	private Integer extentSize;

	private Long volumeSize;

	private boolean initVolume;

	private String username = System.getProperty("user.name");

	private String password = "";

	public AddDBDataVolume() {
	}

	public AddDBDataVolume(String volumeName, String volumePath,
			Long volumeSize, Integer extentSize, boolean initVolume,
			String username, String password) {
		super();

		this.volumeName = volumeName;
		this.volumePath = volumePath;
		this.extentSize = extentSize;
		this.volumeSize = volumeSize;
		this.initVolume = initVolume;
		this.username = username;
		this.password = password;
	}

	/**
	 * Builds the addvol command line with options in a fixed order: -n, -p, -s, -e, -i, -username,
	 * -password (left out when null or empty).
	 */
	public String getCommand() {

		String commandline = command;

		// Append Volume Name
		if ((volumeName == null) || (volumeName.equals(""))) {
			// A volume name is required; a null or empty name throws with code 7012 before any
			// option is added.
			throw new DatastoreException("7012");
		} else {
			commandline += " -n " + volumeName;
		}
		// Append Volume Path
		if ((volumePath == null) || (volumePath.equals(""))) {
			// An empty path falls back to the volume name, and the field itself is overwritten, so
			// later calls reuse it.
			volumePath = volumeName;
		}
		commandline += " -p " + volumePath;
		// Append Volume Size
		if (volumeSize != null) {
			// Size is sent in megabytes; 512 becomes "-s 512M".
			commandline += " -s " + volumeSize + "M";
		}
		// Append extent Size
		if (extentSize != null) {
			commandline += " -e " + extentSize;
		}
		// Append init flag
		if (initVolume) {
			commandline += " -i";
		}
		// Append Username
		commandline += " -username " + username;

		// Append Password
		if ((password != null) && (!password.equals(""))) {
			commandline += " -password " + password;
		}

		return commandline;
	}

}
