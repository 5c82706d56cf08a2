/*
 * Gives the model package one shared logger and a logging flag, both fixed when the class loads,
 * plus helpers that log a thrown exception and format LOIDs for messages.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

/**
 * Static logging access for the model package. The logging flag is read once, when the class
 * loads.
 */
final class PackageHelper {
    private static final boolean LOGGING;
    private static final Logger LOGGER;
    static {
        LOGGING = LogManager.isLogging();
        LOGGER = LogManager.getLogger("com.bralevo.odbms.model");
    }

    static boolean isLogging() {
        return LOGGING;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Returns the same exception so that a caller can write throw logException(...) and log and
     * throw in one step.
     */
    static RuntimeException logException(final String source, final String method, final RuntimeException e) {
        if (LOGGING)
            LOGGER.throwing(source, method, e);
        return e;
    }

    /**
     * A null array gives "<null>", an empty one an empty string, and two LOIDs give "a, b", each
     * formatted by DatastoreLoid.
     */
    static String asString(final long[] loids) {
        StringBuffer buffer = new StringBuffer();
        if (loids == null) {
            buffer.append("<null>");
        } else if (loids.length > 0) {
            buffer.append(DatastoreLoid.asString(loids[0]));
            for (int i = 1; i < loids.length; i++) {
                buffer.append(", ").append(DatastoreLoid.asString(loids[i]));
            }
        }
        return buffer.toString();
    }

    static String asString(final long loid) {
        return DatastoreLoid.asString(loid);
    }
}
