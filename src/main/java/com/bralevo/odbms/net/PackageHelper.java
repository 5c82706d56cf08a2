package com.bralevo.odbms.net;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

/**
 * Static logging access for the net package.
 */
final class PackageHelper {
    private static final boolean LOGGING;
    private static final Logger LOGGER;
    static {
        LOGGING = LogManager.isLogging();
        LOGGER = LogManager.getLogger("com.bralevo.odbms.net");
    }

    /**
     * Whether the given RPC class logs. All classes of the package follow the one switch of the
     * LogManager, read when this class loads.
     */
    static boolean isLoggable(Class c) {
        return LOGGING;
    }

    static Logger getLogger() {
        return LOGGER;
    }
}
