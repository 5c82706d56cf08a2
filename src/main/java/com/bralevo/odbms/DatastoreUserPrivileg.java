package com.bralevo.odbms;

/**
 * The access a database user has.
 */
public enum DatastoreUserPrivileg {
    READ, READ_WRITE
}
