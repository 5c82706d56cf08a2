package com.bralevo.odbms;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IRequest;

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

    /**
     * Throws a DatastoreException with the server's error code and text if the request failed.
     */
    static void throwIfDatastoreError(final String source, final String method, final IRequest request,
            final ConnectionInfo cinfo, final DatastoreInfo dinfo) {
        if (request.getError() != 0) {
            throw logException(source, method, new DatastoreException(String.valueOf(request.getError()),
                    new Object[]{request.getErrorMessage(), cinfo, dinfo}));
        }
    }
}
