package com.bralevo.core.jdo.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connection to the remote server.
 */
public interface ComLink {

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;
}
