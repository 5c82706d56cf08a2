package com.bralevo.core.metadata;

/**
 * The metadata of the persistent classes of one model.
 */
public class ModelMetaData {

    private static final ThreadLocal threadMetaData = new ThreadLocal();

    /**
     * Makes md the model of the calling thread (null for none).
     */
    public static void setThreadMetaData(ModelMetaData md) {
        threadMetaData.set(md);
    }
}
