/*
 * Declares what the remote facade reads from a persistence manager factory: its model metadata,
 * logged events, class loader, sampled metric snapshots and integer user metrics kept by name.
 */
package com.bralevo.core.jdo;

import com.bralevo.core.logging.LogEvent;
import com.bralevo.core.logging.LogEventStore;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.metric.Metric;
import com.bralevo.core.metric.MetricSnapshotPacket;

/**
 * The view of a persistence manager factory that the remote facade serves.
 */
public interface BralevoPMFInternal {

    ModelMetaData getJDOMetaData();

    LogEventStore getLogEventStore();

    ClassLoader getClassLoader();

    Metric[] getMetrics();

    /**
     * DatastorePMF ignores lastId and samples a new snapshot, numbered one above its last.
     */
    MetricSnapshotPacket getNewMetricSnapshots(int lastId);

    MetricSnapshotPacket getMostRecentMetricSnapshot(int lastId);

    void setUserMetric(String name, int value);

    void incUserMetric(String name, int delta);

    int getUserMetric(String name);

    /**
     * Events numbered above lastId; 0 returns all logged.
     */
    LogEvent[] getNewPerfEvents(int lastId);
}
