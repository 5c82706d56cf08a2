package com.bralevo.odbms.net;

import java.io.IOException;

/**
 * A request to the server whose result is a LOID, such as a new batch of LOIDs.
 */
public interface IRequest {

    /**
     * Sends the request and reads the response.
     *
     * @return the server's error code, 0 on success
     */
    int execute() throws IOException;

    /**
     * The LOID the server returned.
     */
    long getLOID();

    /**
     * The server's error code, 0 on success.
     */
    int getError();

    /**
     * The server's error text, null on success.
     */
    String getErrorMessage();
}
