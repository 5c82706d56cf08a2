package com.bralevo.core.metric;

import java.util.List;

/**
 * Something that reports metrics.
 */
public interface HasMetrics {

    /**
     * Add the metrics of this object to all.
     */
    void addMetrics(List all);

    /**
     * Sample the metrics into buf at position pos of each metric's row.
     */
    void sampleMetrics(int[][] buf, int pos);
}
