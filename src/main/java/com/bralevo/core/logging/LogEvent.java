package com.bralevo.core.logging;

import java.io.Serializable;

/**
 * An event logged to a LogEventStore, which numbers it.
 */
public class LogEvent implements Serializable {

    private static final ThreadLocal context = new ThreadLocal() {
        protected Object initialValue() {
            return new Context();
        }
    };

    int id;
    private final long start = System.currentTimeMillis();
    private int totalMs;
    private String errorMsg;

    /**
     * The context of the calling thread.
     */
    public static Context getContext() {
        return (Context) context.get();
    }

    /**
     * The number the store gave this event, 0 before it is logged.
     */
    public int getId() {
        return id;
    }

    /**
     * Records the time elapsed since this event was made.
     */
    public void updateTotalMs() {
        totalMs = (int) (System.currentTimeMillis() - start);
    }

    /**
     * Records the failure of the work this event tells of.
     */
    public void setErrorMsg(Throwable t) {
        errorMsg = t.toString();
    }

    /**
     * What the events logged by one thread have in common.
     */
    public static class Context {
        /**
         * The address of the remote client the thread serves.
         */
        public String remoteClient;
    }
}
