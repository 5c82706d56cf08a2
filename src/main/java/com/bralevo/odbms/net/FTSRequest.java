package com.bralevo.odbms.net;

/**
 * The requests of FTS connections, sent to a pair of databases.
 */
public final class FTSRequest {

    /**
     * Prints the pool's allocations and releases of FTS connections; set with the system property
     * bralevo.debug.fts.
     */
    public static final boolean DEBUG_FTS = Boolean.getBoolean("bralevo.debug.fts");

    private FTSRequest() {
    }
}
