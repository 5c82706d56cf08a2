package com.bralevo.core.common.config;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.util.Properties;

/**
 * Reads a configuration from properties: {@link #CONNECTION_URL} names the database as
 * <code>bralevo:db@host:port#user:password</code> (without user, the OS user with an empty
 * password), {@link #PERSISTENT_CLASSES} the persistent classes, separated by commas.
 */
public class ConfigParser {

    public static final String CONNECTION_URL = "bralevo.connectionURL";
    public static final String PERSISTENT_CLASSES = "bralevo.persistentClasses";

    /**
     * @throws IllegalArgumentException if a key is missing
     */
    public ConfigInfo parse(Properties p) {
        String url = get(p, CONNECTION_URL);
        DatabaseURLParser.UsernamePasswordPair user = DatabaseURLParser.parseUsernamePasswordPairFromURL(url);
        ConnectionInfo info = new ConnectionInfo(DatabaseURLParser.parseURL(url),
                user.username != null ? user.username : System.getProperty("user.name"),
                user.password != null ? user.password : "");
        return new ConfigInfo(info, get(p, PERSISTENT_CLASSES).trim().split("\\s*,\\s*"));
    }

    private static String get(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null) throw new IllegalArgumentException("Property " + key + " is missing");
        return value;
    }
}
