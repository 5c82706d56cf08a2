/*
 * Codes shared by FacadeStub and FacadeSkel: status bytes that begin each reply, and op codes sent
 * after the client ID.
 */
package com.bralevo.core.jdo.remote;

/**
 * Constants shared by client (FacadeStub) and server (FacadeSkel) side
 * of the remote access.
 */
public interface FacadeConstants {

    /**
     * Every reply starts with a status byte. Any value other than OK makes the stub read an
     * exception record.
     */
    public static final int OK = 0;
    public static final int EXCEPTION = 1;

	public static final int op_connect = 1;

	public static final int op_disconnect = 48;
	public static final int op_ping = 49;

	public static final int op_getMetrics = 32;
    public static final int op_getNewMetricSnapshots = 33;
    public static final int op_getMostRecentMetricSnapshot = 34;
    public static final int op_setUserMetric = 35;
    public static final int op_incUserMetric = 36;
    public static final int op_getUserMetric = 37;
    public static final int op_getNewPerfEvents = 38;

}
