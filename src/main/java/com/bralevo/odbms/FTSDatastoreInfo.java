package com.bralevo.odbms;

import com.bralevo.core.jdo.Database;

/**
 * DatastoreInfo for a pair of FTS databases.
 */
public final class FTSDatastoreInfo extends DatastoreInfo {

    private Database database2;

    /**
     * The database identifier in the second datastore.
     */
    private short dbid2;

    /**
     * Create new DatastoreInfo for database with dbid.
     */
    FTSDatastoreInfo(Database coordinator, short dbid1, Database database2, short dbid2) {
        super(coordinator, dbid1);
        this.database2 = database2;
        this.dbid2 = dbid2;
    }

    /**
     * Based on the name of the second database.
     * @see com.bralevo.odbms.DatastoreInfo#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only the second database's name. Equal objects always share that name, so this
        // agrees with equals().
        return database2.getName().hashCode();
    }

    /**
     * Equal if both databases have the same host and name.
     * @see com.bralevo.odbms.DatastoreInfo#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Only another FTSDatastoreInfo can be equal. The host and name of both databases are
        // compared; dbid and dbid2 are not.
        if (o instanceof FTSDatastoreInfo) {
            FTSDatastoreInfo di = (FTSDatastoreInfo) o;
            return    di.getDatabase2().getHost().equals(this.getDatabase2().getHost())
                    && di.getDatabase2().getName().equals(this.getDatabase2().getName())
                    && di.getDatabase().getHost().equals(this.getDatabase().getHost())
                    && di.getDatabase().getName().equals(this.getDatabase().getName());
        }
        return false;
    }

    /**
     * Cloning is not supported.
     */
    public Object cloneMe() throws CloneNotSupportedException {
        // Always throws.
        throw new CloneNotSupportedException();
    }

    /**
     * Get the databse in the second datastore.
     * @return the database informatio
     */
    public Database getDatabase2() {
        return database2;
    }

    void setDbid2(short dbid2) {
        this.dbid2 = dbid2;
    }

    short getDbid2() {
        return dbid2;
    }
}
