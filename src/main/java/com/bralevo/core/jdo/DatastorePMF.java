package com.bralevo.core.jdo;

import com.bralevo.core.logging.LogEvent;
import com.bralevo.core.logging.LogEventStore;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.metric.Metric;
import com.bralevo.core.metric.MetricSnapshotPacket;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * What the remote facade serves of a DatastoreManagerFactory: the metrics of its connection
 * pool, sampled when a snapshot is asked for, user metrics kept by name, and the events logged
 * to its LogEventStore.
 */
public class DatastorePMF implements BralevoPMFInternal {

    private final DatastoreManagerFactory factory;
    private final ConnectionInfo cinfo;
    private final Metric[] metrics;
    private final LogEventStore events = new LogEventStore(Level.FINER);
    private final Map userMetrics = new HashMap();
    private int lastSnapshotId;

    /**
     * @param cinfo the connection of the factory whose pool is reported
     */
    public DatastorePMF(DatastoreManagerFactory factory, ConnectionInfo cinfo) {
        this.factory = factory;
        this.cinfo = cinfo;
        List list = new ArrayList();
        factory.addMetrics(list, cinfo, false);
        metrics = (Metric[]) list.toArray(new Metric[list.size()]);
        for (int i = 0; i < metrics.length; i++) {
            metrics[i].setIndex(i);
        }
    }

    /**
     * None: the factory has no persistent classes of its own.
     */
    public ModelMetaData getJDOMetaData() {
        return null;
    }

    public LogEventStore getLogEventStore() {
        return events;
    }

    public ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }

    public Metric[] getMetrics() {
        return metrics;
    }

    /**
     * A snapshot taken now, so always newer than lastId.
     */
    public MetricSnapshotPacket getNewMetricSnapshots(int lastId) {
        int[][] buf = new int[metrics.length][1];
        factory.sampleMetrics(buf, 0, cinfo);
        int[] values = new int[metrics.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf[i][0];
        }
        synchronized (this) {
            return new MetricSnapshotPacket(++lastSnapshotId, values);
        }
    }

    /**
     * The same as getNewMetricSnapshots: a snapshot taken now.
     */
    public MetricSnapshotPacket getMostRecentMetricSnapshot(int lastId) {
        return getNewMetricSnapshots(lastId);
    }

    public synchronized void setUserMetric(String name, int value) {
        userMetrics.put(name, Integer.valueOf(value));
    }

    public synchronized void incUserMetric(String name, int delta) {
        setUserMetric(name, getUserMetric(name) + delta);
    }

    /**
     * 0 for a name never set.
     */
    public synchronized int getUserMetric(String name) {
        Integer v = (Integer) userMetrics.get(name);
        return v == null ? 0 : v.intValue();
    }

    public LogEvent[] getNewPerfEvents(int lastId) {
        return events.getNewEvents(lastId);
    }
}
