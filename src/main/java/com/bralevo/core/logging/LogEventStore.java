package com.bralevo.core.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Keeps the events logged at or above its level, numbered from 1 in the order logged.
 */
public class LogEventStore {

    private final Level level;
    private final List events = new ArrayList();

    public LogEventStore(Level level) {
        this.level = level;
    }

    public boolean isWarning() {
        return level.intValue() <= Level.WARNING.intValue();
    }

    public boolean isFine() {
        return level.intValue() <= Level.FINE.intValue();
    }

    public boolean isFiner() {
        return level.intValue() <= Level.FINER.intValue();
    }

    public synchronized void log(LogEvent ev) {
        events.add(ev);
        ev.id = events.size();
    }

    /**
     * The events logged after the one numbered lastId.
     */
    public synchronized LogEvent[] getNewEvents(int lastId) {
        List l = events.subList(Math.max(0, Math.min(lastId, events.size())), events.size());
        return (LogEvent[]) l.toArray(new LogEvent[l.size()]);
    }
}
