/*
 * Checks that invalidating the same connection twice leaves the factory consistent. After both
 * calls, the next allocation for the same connection info must hand out a different connection
 * object, so the invalidated one is never given out again.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class DefaultConnectionFactoryTest {

    @Test
    public void invalidatingAConnectionTwiceDoesNothingTheSecondTime() throws Exception {
        DatastoreManager dm = StandIn.newDatabase();
        ConnectionInfo info = new ConnectionInfo(dm.getPrimaryDatastoreInfo().getDatabase(), StandIn.USER, "");
        DefaultConnectionFactory factory = new DefaultConnectionFactory();
        factory.configure(info, null);
        Connection c = factory.allocateConnection(info);
        factory.invalidateConnection(c);
        factory.invalidateConnection(c);
        assertNotSame(c, factory.allocateConnection(info));
        factory.close();
        dm.close();
    }
}
