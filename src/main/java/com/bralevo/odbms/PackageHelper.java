package com.bralevo.odbms;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

/**
 * Static logging access for the odbms package. The logging flag is read once, when the class
 * loads.
 */
final class PackageHelper {
    private static final boolean LOGGING;
    private static final Logger LOGGER;
    static {
        LOGGING = LogManager.isLogging();
        LOGGER = LogManager.getLogger("com.bralevo.odbms");
    }

    static boolean isLogging() {
        return LOGGING;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Returns the exception so callers can write "throw logException(...)". It logs only if
     * logging was on at class load.
     */
    static RuntimeException logException(final String source, final String method, final RuntimeException e) {
        if (LOGGING)
            LOGGER.throwing(source, method, e);
        return e;
    }
}
