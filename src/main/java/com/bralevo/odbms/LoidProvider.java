package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

/**
 * Reserves batches of new LOIDs in a datastore for a LoidGenerator.
 */
interface LoidProvider {

    /**
     * A request for count new LOIDs; its LOID is the first of them.
     */
    IRequest getUIDNewRequest(int count, NetStatistics statistics);

    ConnectionInfo getConnectionInfo();

    DatastoreInfo getDatastoreInfo();
}
