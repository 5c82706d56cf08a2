package com.bralevo.core.jdo;

/**
 * A database on a database server, named by its name, host and port.
 */
public interface Database {

    String getName();

    String getHost();

    int getPort();
}
