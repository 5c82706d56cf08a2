/*
 * Value object naming a database by name, host and port, with a settable partner reference;
 * equality accepts any Database with the same three values, and the "name@host:port" string form
 * also serves as the normalized URL.
 */
package com.bralevo.odbms;

import com.bralevo.core.jdo.Database;

/**
 * Implementation of Database.
 *
 */
public class DatabaseImp implements Database {
    
    private final String name;
    private final String host;
    private final int port;
    private Database ftsPartner;
    

    public DatabaseImp(String dbname, String dbhost, int dbport) {
        this.name = dbname;
        this.host = dbhost;
        this.port = dbport;
    }
    
    public String getName() {
        return(this.name);
    }

    public String getHost() {
        return(this.host);
    }

    public int getPort() {
        return(this.port);
    }

    public int hashCode() {
        // Uses only the name, so databases equal by name, host and port share a hash, while
        // same-named databases on different hosts collide.
        return(this.name.hashCode());
    }
    
    public boolean equals(Object o) {
        
        if(o == this) {
            return(true);
        }
        
        if(o instanceof Database) {
            Database database = (Database) o;
            return(database.getName().equals(this.name) && database.getHost().equals(this.host) &&
                   database.getPort() == this.port);
        }

        return(false);
    }

    public String toString() {
        return(this.name + "@" + this.host + ":" + this.port);
    }
    /**
	 * A String of the form name@host:port that represents the database.
	 */
    public String getNormalizedURL(){
    	return toString();
    }

    public Database getFTSPartner() {
        return ftsPartner;
    }

    /**
     * The partner plays no part in equals, hashCode or toString.
     */
    public void setFTSPartner(Database ftsPartner) {
        this.ftsPartner = ftsPartner;
    }
}
