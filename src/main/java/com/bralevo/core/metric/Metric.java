package com.bralevo.core.metric;

import java.io.Serializable;

/**
 * A figure that is sampled over time. The registry that collects the metrics gives each one its
 * index, the row of the sample buffer into which it is sampled.
 */
public abstract class Metric implements Serializable {

    private final String name;
    private int index;

    protected Metric(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
