package com.bralevo.odbms.util;

import com.bralevo.core.jdo.Database;
import com.bralevo.odbms.DatabaseImp;

/**
 * Parses URL like this
 * <p>
 * <b>bralevo:db@host:port#username:password</b>
 * <li>db@host:port - can omit @host:port if localhost and default port 5019
 * <li>omit port if default of 5019
 * <li>username:password is optional - only needed to specify a non default
 */
public class DatabaseURLParser {

    public static final String DEFAULT_HOST = "localhost";
    public static final String BRALEVO_URL_PREFIX = "bralevo:";
    public static final String VDS_URL_PREFIX = "vds:";

    /**
     * Parse a URL of the form: <code>[bralevo:]db@host:port</code> and return the Database.
     * Default host is "localhost", default port is 5019.
     *
     * @param url the URL to be parsed
     * @return The database identified by the url.
     */
    static public Database parseURL(String url) {
        int port = -1;
        String host = null;
        String dbname = null;
        // Keep the unmodified URL for error messages, since url is cut down step by step.
        final String fullUrl = url;

        // First remove the #username:password clause, if necessary.
        int i = url.indexOf("#");
        if (i >= 0) {
            url = url.substring(0, i);
        }

        // Find the @ sign
        i = url.indexOf("@");
        if (i >= 0) {
            String host_port = url.substring(i + 1, url.length()).trim();
            url = url.substring(0, i).trim();
            i = host_port.indexOf(":");
            // A port given after the host is parsed even when the host is empty, so "db@:6000"
            // gives localhost:6000.
            if (i >= 0) {
                host = host_port.substring(0, i).trim();
                host_port = host_port.substring(i + 1, host_port.length());
                port = parsePort(host_port, fullUrl);
            } else if (host_port.length() > 0) {
                host = host_port;
            }
        }

        // Fall back to the default host if none is set
        if (host == null || host.length() == 0) {
            host = DEFAULT_HOST;
        }

        // Strip the bralevo: or vds: prefix, if present
        if (url.length() < 0) {
            throw new RuntimeException("URL " + fullUrl + " does not specify a database.");
        } else {
            if (url.startsWith(BRALEVO_URL_PREFIX)) {
                url = url.substring(BRALEVO_URL_PREFIX.length(), url.length()).trim();
            } else if (url.startsWith(VDS_URL_PREFIX)) {
                url = url.substring(VDS_URL_PREFIX.length(), url.length()).trim();
            }
        }
        // What remains is db or db:port
        i = url.indexOf(":");
        if (i < 0) {
            dbname = url;
            if (port < 0) {
                port = 5019;
            }
        } else {
            dbname = url.substring(0, i).trim();
            url = url.substring(i + 1, url.length()).trim();
            // A port already taken from host:port wins, and the db:port suffix is then never
            // parsed; "db:7000@h:6000" gives port 6000.
            if (port < 0) {
                port = parsePort(url, fullUrl);
            }
        }

        if (dbname.length() == 0) {
            throw new RuntimeException("URL " + fullUrl + " does not specify a database.");
        }
        return new DatabaseImp(dbname, host, port);
    }

    private static int parsePort(String portText, String fullUrl) {
        int port;
        try {
            // Any text that is not an integer, including an empty string from "db:", raises a
            // RuntimeException naming the whole URL.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            throw new RuntimeException(fullUrl + " specifies invalid port " + portText);
        }
        return port;
    }

    /**
     * See if URL specifies a username and/or password and return a UsernamePasswordPair giving the left and right sides of this.
     * Fields that are not specified are left null.
     * <p>
     * The URL is really the dbURL but it can be parsed appropriately whether simply the dbname or the full dbname@host:port The general format is:
     * <b>bralevo:dbURL#username:password</b>
     * For example: <b>bralevo:myDB@localhost:5019#appuser:password</b>
     *
     * @param url database URL
     * @return a UsernamePasswordPair object giving the left and right sides of this, never null
     */
    public static DatabaseURLParser.UsernamePasswordPair parseUsernamePasswordPairFromURL(String url) {
        int i = url.indexOf("#");
        UsernamePasswordPair usernamePasswordPair = new UsernamePasswordPair();
        if (i >= 0) {
            String username_password = url.substring(i + 1, url.length()).trim();
            if (username_password.length() > 0) {
                String username = null;
                String password = null;
                // Only the first colon splits, so the password may itself contain ':' characters.
                i = username_password.indexOf(":");
                if (i < 0) {
                    username = username_password;
                } else {
                    username = username_password.substring(0, i).trim();
                    password = username_password.substring(i + 1, username_password.length()).trim();
                }
                // An empty username or password stays null rather than becoming an empty string.
                if (username.length() > 0) {
                    usernamePasswordPair.username = username;
                }
                if (password != null && password.length() > 0) {
                    usernamePasswordPair.password = password;
                }
            }
        }
        return usernamePasswordPair;
    }

    public static class UsernamePasswordPair {
        public String password;
        public String username;
    }

}
