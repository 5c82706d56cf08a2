package com.bralevo.core.jdo.remote.event;

import com.bralevo.core.logging.LogEvent;

/**
 * An event of the remote facade: 2 idle client dropped, 3 version mismatch, 4 bad user or
 * password, 5 connect, 6 disconnect.
 */
public class RemoteEvent extends LogEvent {

    private final int type;
    private final String description;

    public RemoteEvent(int type, String description) {
        this.type = type;
        this.description = description;
    }

    public String toString() {
        return type + " " + description;
    }
}
