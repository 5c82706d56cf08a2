package com.bralevo.odbms;

/**
 * Thrown when the datastore or a connection to it fails. The key is either a message key with
 * parameters, such as INVALID_CONNECTION_PARAMETER, or the numeric error code of the server, such
 * as "7012".
 */
public class DatastoreException extends RuntimeException {

    private final int datastoreErrorCode;

    public DatastoreException(String key) {
        this(key, null);
    }

    /**
     * The message is the key followed by its parameters. A numeric key is taken as the server's
     * error code.
     */
    public DatastoreException(String key, Object[] params) {
        super(params == null ? key : key + " " + java.util.Arrays.asList(params));
        int code = 0;
        try {
            code = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            // not a server error code
        }
        datastoreErrorCode = code;
    }

    /**
     * The server's error code, or 0 when the exception did not come from the server.
     */
    public int getDatastoreErrorCode() {
        return datastoreErrorCode;
    }
}
