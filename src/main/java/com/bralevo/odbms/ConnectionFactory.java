package com.bralevo.odbms;

import java.util.concurrent.ExecutorService;

/**
 * Opens and hands out the connections to the datastores, one pool per connection name.
 */
interface ConnectionFactory {

    DatastoreInfo configure(ConnectionInfo cinfo, ConnectionProperties properties);

    DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo);

    void close();

    void close(ConnectionInfo cinfo, boolean onlyIdleConnections);

    Connection allocateConnection(ConnectionInfo cinfo);

    void invalidateConnection(Connection connection);

    void releaseConnection(Connection connection);

    ConnectionStatistics[] getConnectionStatistics();

    ExecutorService getExecutor();
}
