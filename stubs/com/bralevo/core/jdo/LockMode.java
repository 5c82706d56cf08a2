/*
 * Stand-in for the lock modes of the JDO runtime; VdsUtils names only the intention write lock.
 */
package com.bralevo.core.jdo;

public enum LockMode {
    INTENTION_WRITE_LOCK
}
