package com.bralevo.odbms.query;

import com.bralevo.odbms.DatastoreInfo;

/**
 * A query for the extent of a datastore class: the LOIDs of its objects, and of the objects of
 * its subclasses unless these are switched off.
 */
public class DatastoreQuery {

    private final String className;
    private boolean subClasses = true;
    private DatastoreInfo datastores;

    public DatastoreQuery(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean isSubClasses() {
        return subClasses;
    }

    public void setSubClasses(boolean subClasses) {
        this.subClasses = subClasses;
    }

    /**
     * The datastore queried, null for the primary one.
     */
    public DatastoreInfo getDatastores() {
        return datastores;
    }

    public void setDatastores(DatastoreInfo datastores) {
        this.datastores = datastores;
    }
}
