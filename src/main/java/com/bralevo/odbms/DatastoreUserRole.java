package com.bralevo.odbms;

/**
 * The role of a database user.
 */
public enum DatastoreUserRole {
    DBA, NORMAL
}
