package com.bralevo.core.jdo.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP links to a host and port. A link released as not broken is handed out again.
 */
public class ComLinkPool {

    private final String host;
    private final int port;
    private final int retryCount;
    private final int retryIntervalMs;
    private final List idle = new ArrayList();

    /**
     * @param retryCount      how often a call is retried after an IOException
     * @param retryIntervalMs the wait before each retry from the second on
     */
    public ComLinkPool(String host, int port, int retryCount, int retryIntervalMs) {
        this.host = host;
        this.port = port;
        this.retryCount = retryCount;
        this.retryIntervalMs = retryIntervalMs;
    }

    /**
     * An idle link, else a new one.
     */
    public ComLink alloc() throws IOException {
        synchronized (idle) {
            if (!idle.isEmpty()) return (ComLink) idle.remove(idle.size() - 1);
        }
        return new SocketLink(new Socket(host, port));
    }

    /**
     * Give back a link: kept for reuse, or closed if broken.
     */
    public void release(ComLink link, boolean broken) {
        if (broken) {
            ((SocketLink) link).close();
        } else {
            synchronized (idle) {
                idle.add(link);
            }
        }
    }

    /**
     * Close the idle links.
     */
    public void close() {
        synchronized (idle) {
            for (int i = 0; i < idle.size(); i++) ((SocketLink) idle.get(i)).close();
            idle.clear();
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryIntervalMs() {
        return retryIntervalMs;
    }

    /**
     * The server address.
     */
    public Object getFactory() {
        return host + ":" + port;
    }

    private static class SocketLink implements ComLink {

        private final Socket socket;

        SocketLink(Socket socket) {
            this.socket = socket;
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
