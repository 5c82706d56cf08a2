/*
 * Holds one connection pool's figures as a fixed snapshot: each field is public and final, set
 * once by the constructor, so later changes in the pool never show in an object already built.
 */
package com.bralevo.odbms;

/**
 * The figures of one connection pool.
 */
public final class ConnectionStatistics {

    public final String poolName;
    public final int openedConnections;
    public final int activeConnections;
    public final int totalConnectionFailures;
    public final int totalInvalidatedConnections;
    public final int totalConnectionRetries;
    public final int totalAllocatedConnectionIdleTimeouts;
    public final int totalConnectionIdleTimeouts;
    public final int totalAllocationTimeouts;
    public final int totalAllocationFailures;
    /**
     * The two wait times are long and the counters int; nothing here converts a unit.
     */
    public final long maxAllocationWaitTime;
    public final long averageAllocationWaitTime;

    /**
     * Package-private, so code outside com.bralevo.odbms can read these objects but not construct
     * them; arguments map onto the fields in declaration order.
     */
    ConnectionStatistics(String poolName, int openedConnections, int activeConnections,
            int totalConnectionFailures, int totalInvalidatedConnections, int totalConnectionRetries,
            int totalAllocatedConnectionIdleTimeouts, int totalConnectionIdleTimeouts, int totalAllocationTimeouts,
            int totalAllocationFailures, long maxAllocationWaitTime, long averageAllocationWaitTime) {
        // Each value is stored as given, with no check, so negative or inconsistent figures pass
        // through unchanged.
        this.poolName = poolName;
        this.openedConnections = openedConnections;
        this.activeConnections = activeConnections;
        this.totalConnectionFailures = totalConnectionFailures;
        this.totalInvalidatedConnections = totalInvalidatedConnections;
        this.totalConnectionRetries = totalConnectionRetries;
        this.totalAllocatedConnectionIdleTimeouts = totalAllocatedConnectionIdleTimeouts;
        this.totalConnectionIdleTimeouts = totalConnectionIdleTimeouts;
        this.totalAllocationTimeouts = totalAllocationTimeouts;
        this.totalAllocationFailures = totalAllocationFailures;
        this.maxAllocationWaitTime = maxAllocationWaitTime;
        this.averageAllocationWaitTime = averageAllocationWaitTime;
    }
}
