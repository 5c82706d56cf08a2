package com.bralevo.core.jdo.remote;

import com.bralevo.core.logging.LogEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Serves a FacadeSkel on a TCP port: each accepted socket gets a daemon thread that dispatches
 * its requests until the link breaks. Clients idle for the time to live are dropped.
 */
public class FacadeServer implements Runnable {

    private final FacadeSkel skel;
    private final ServerSocket serverSocket;
    private final int ttl;

    /**
     * @param port 0 for any free port
     * @param ttl  the time to live of an idle client in ms
     */
    public FacadeServer(FacadeSkel skel, int port, int ttl) throws IOException {
        this.skel = skel;
        this.ttl = ttl;
        serverSocket = new ServerSocket(port);
        serverSocket.setSoTimeout(ttl);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accept clients on a daemon thread.
     */
    public FacadeServer start() {
        daemon(this);
        return this;
    }

    /**
     * Stop accepting clients.
     */
    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket s = serverSocket.accept();
                daemon(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (SocketTimeoutException e) {
                // time to look for idle clients
            } catch (IOException e) {
                return;
            }
            skel.destroyInactiveClients(ttl);
        }
    }

    private void serve(Socket s) {
        String address = s.getRemoteSocketAddress().toString();
        LogEvent.getContext().remoteClient = address;
        try {
            for (;;) {
                skel.dispatch(s.getInputStream(), s.getOutputStream(), address);
            }
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException x) {
                // closed anyway
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
