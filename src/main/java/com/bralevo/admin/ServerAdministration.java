package com.bralevo.admin;

/**
 * The administration of a database server, independent of the binding that implements it.
 */
public abstract class ServerAdministration {

    /**
     * Makes and creates a database, given by its name or by a URL that names it.
     */
    public abstract void createDatabase(String databaseOrURL);

    /**
     * Releases the administration; it can't be used afterwards.
     */
    public abstract void destroy();
}
