package com.bralevo.odbms.admin.operation;

/**
 * An administration operation that the server runs as a utility command line.
 */
public interface UtilityOperation {

    String getCommand();
}
