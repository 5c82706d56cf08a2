/*
 * Stand-in for the state manager of the JDO runtime: the id and the datastore object of one
 * persistent object.
 */
package com.bralevo.core.jdo;

import com.bralevo.odbms.model.DatastoreObject;

public class PCStateMan {

    final BralevoOid oid;

    /**
     * The datastore object of the persistent object.
     */
    public final DatastoreObject dso;

    PCStateMan(long loid) {
        oid = new BralevoOid(loid);
        dso = new DatastoreObject(loid);
    }
}
