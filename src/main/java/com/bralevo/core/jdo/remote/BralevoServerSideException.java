package com.bralevo.core.jdo.remote;

/**
 * An exception thrown on the server, rebuilt on the client from its class name, message and
 * stack trace. It prints as the server's stack trace.
 */
public class BralevoServerSideException extends RuntimeException {

    private final String serverStackTrace;
    private final int datastoreErrorCode;

    /**
     * @param datastoreErrorCode the error code of the database server, 0 if none
     */
    public BralevoServerSideException(String message, String serverStackTrace,
            int datastoreErrorCode) {
        super(message);
        this.serverStackTrace = serverStackTrace;
        this.datastoreErrorCode = datastoreErrorCode;
    }

    /**
     * Hide the client side frames of this exception, so that as the cause of a rebuilt
     * exception it shows only the server's trace.
     */
    public void setHideOwnTrace(boolean hideOwnTrace) {
        if (hideOwnTrace) setStackTrace(new StackTraceElement[0]);
    }

    public String toString() {
        return serverStackTrace;
    }
}
