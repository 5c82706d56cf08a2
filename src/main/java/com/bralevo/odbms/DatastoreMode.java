package com.bralevo.odbms;

/**
 * The mode of a database, set by dbinfo.
 */
public enum DatastoreMode {
    MULTIUSER, UNSTARTABLE, DBAONLY_SINGLE, DBAONLY_MULTI, READ_ONLY
}
