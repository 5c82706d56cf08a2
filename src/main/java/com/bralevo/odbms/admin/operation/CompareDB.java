/*
 * Builds the argument line for the comparedbsadvanced utility from the values given to the
 * constructor. Each true flag adds its switch, and a non-empty class set adds -classes followed by
 * every element. Then come -username, -password only when non-null and non-empty, and finally the
 * source database.
 */
package com.bralevo.odbms.admin.operation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompareDB implements UtilityOperation {

	private final String command = "comparedbsadvanced";

	private String fromDatabase = "";

	private boolean compareObjectValues = false;

	private boolean fullCompare = false;

	private boolean advancedClassCompare = false;

	private Set classes = new HashSet();

	private String username = System.getProperty("user.name");

	private String password = "";

	public CompareDB(String fromDatabase, boolean compareObjectValues,
			boolean fullCompare, boolean advancedClassCompare, Set classes,
			String username, String password) {
		super();

		this.fromDatabase = fromDatabase;
		this.compareObjectValues = compareObjectValues;
		this.fullCompare = fullCompare;
		this.advancedClassCompare = advancedClassCompare;
		this.classes = classes;
		this.username = username;
		this.password = password;

	}

	public String getCommand() {

		String commandline = command;

		//Append compareObjectValues
		if (compareObjectValues) {
			commandline += " -value";
		}
		//Append fullCompare
		if (fullCompare) {
			commandline += " -fullcompare";
		}
		//Append advancedClassCompare
		if (advancedClassCompare) {
			commandline += " -advanced";
		}
		//Append classes
		if ((classes != null) && (!classes.isEmpty())) {
			// Class names are appended in the set's own iteration order, one space apart; a
			// HashSet gives no fixed order, so the order is only predictable when an ordered Set
			// is passed in.
			Iterator iter = classes.iterator();
			commandline += " -classes";
			while (iter.hasNext()) {
				commandline += " " + iter.next();
			}
		}
		//Append username
		commandline += " -username " + username;

		//Append password
		if ((password != null) && (!password.equals(""))) {
			commandline += " -password " + password;
		}

		// The source database goes last as a bare positional argument; an empty fromDatabase
		// leaves the line ending in a single space.
		commandline += " " + fromDatabase;

		return commandline;
	}

}
