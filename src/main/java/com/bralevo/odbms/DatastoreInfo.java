package com.bralevo.odbms;

import com.bralevo.core.jdo.Database;

/**
 * An opened datastore: its database and the database id the server gave at login, which is the
 * high 16 bits of the datastore's LOIDs. Two infos are equal if their databases have the same
 * host and name.
 */
public class DatastoreInfo {

    private final Database database;
    private final short dbid;
    private int connectionIndex = -1;

    DatastoreInfo(Database database, short dbid) {
        this.database = database;
        this.dbid = dbid;
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * The position of this datastore among those of its DatastoreManagerFactory, 0 for the
     * primary.
     */
    public int getConnectionIndex() {
        return connectionIndex;
    }

    public void setConnectionIndex(int connectionIndex) {
        this.connectionIndex = connectionIndex;
    }

    public int hashCode() {
        return database.getName().hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof DatastoreInfo && !(o instanceof FTSDatastoreInfo)) {
            Database other = ((DatastoreInfo) o).database;
            return other.getHost().equals(database.getHost()) && other.getName().equals(database.getName());
        }
        return false;
    }

    public String toString() {
        return database + "[" + dbid + "]";
    }
}
