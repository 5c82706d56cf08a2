package com.bralevo.odbms.net;

/**
 * Network figures of a DatastoreManagerFactory, summed over all its RPCs. The slots are 0 bytes
 * written, 1 bytes read, 2 write time, 3 read time, 4 RPCs completed, 5 RPC time and 6 objects
 * written; times are in microseconds.
 */
public final class NetStatistics {

    private final String name;
    private final long[] values = new long[7];
    private int active;

    public NetStatistics(String name) {
        this.name = name;
    }

    /**
     * The current time, in the unit of the time slots.
     */
    public long time() {
        return System.nanoTime() / 1000;
    }

    public synchronized void entering(RPC rpc) {
        active++;
    }

    public synchronized void exiting(RPC rpc) {
        active--;
    }

    public synchronized void update(int slot, long value) {
        values[slot] += value;
    }

    public synchronized void updateTime(int slot, long startTime) {
        values[slot] += time() - startTime;
    }

    public synchronized String toString() {
        return name + ": written " + values[0] + " bytes in " + values[2] + " us, read " + values[1]
                + " bytes in " + values[3] + " us, " + values[4] + " RPCs in " + values[5] + " us, "
                + values[6] + " objects written, " + active + " active";
    }
}
