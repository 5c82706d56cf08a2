package com.bralevo.odbms;

/**
 * The lock taken on a datastore object. Its ordinal is the lock code sent to the server.
 */
public enum DataStoreLockMode {
    NOLOCK, RLOCK, WLOCK
}
