package com.bralevo.core.common.config;

import com.bralevo.odbms.ConnectionInfo;

/**
 * A parsed configuration: the database to open and the persistent classes.
 */
public class ConfigInfo {

    public final ConnectionInfo connectionInfo;

    /** The names of the persistent classes. */
    public final String[] classNames;

    ConfigInfo(ConnectionInfo connectionInfo, String[] classNames) {
        this.connectionInfo = connectionInfo;
        this.classNames = classNames;
    }
}
