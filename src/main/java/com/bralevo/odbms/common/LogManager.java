package com.bralevo.odbms.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the package loggers. Logging is off unless the system property bralevo.logging is
 * set to true.
 */
public final class LogManager {

    private static final Map LOGGERS = new HashMap();

    private LogManager() {
    }

    public static boolean isLogging() {
        return Boolean.getBoolean("bralevo.logging");
    }

    public static synchronized Logger getLogger(String name) {
        Logger logger = (Logger) LOGGERS.get(name);
        if (logger == null) {
            logger = new Logger(name);
            java.util.logging.LogManager.getLogManager().addLogger(logger);
            LOGGERS.put(name, logger);
        }
        return logger;
    }
}
