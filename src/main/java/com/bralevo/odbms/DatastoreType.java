package com.bralevo.odbms;

/**
 * The kind of a database made by makedb.
 */
public enum DatastoreType {
    GROUP, PERSONAL
}
