package com.bralevo.core.metric;

import java.io.Serializable;

/**
 * The values of a list of metrics sampled at one time. Later snapshots have higher ids.
 */
public class MetricSnapshotPacket implements Serializable {

    private final int id;
    private final int[] values;

    /**
     * @param values the value of each metric at its index
     */
    public MetricSnapshotPacket(int id, int[] values) {
        this.id = id;
        this.values = values;
    }

    public int getId() {
        return id;
    }

    public int getValue(Metric m) {
        return values[m.getIndex()];
    }
}
