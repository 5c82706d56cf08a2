package com.bralevo.core.vds;

/**
 * A value read from an object of the store, with the object's timestamp.
 */
public class TimestampedData {

    public final Object data;
    public final long timestamp;

    public TimestampedData(Object data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
