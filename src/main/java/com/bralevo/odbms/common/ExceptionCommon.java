package com.bralevo.odbms.common;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds the messages of exceptions from message keys. The patterns of a package are in the file
 * messages.properties of that package, as MessageFormat patterns.
 */
public final class ExceptionCommon {

    private ExceptionCommon() {
    }

    /**
     * The message of the key in the package of the anchor class, with the arguments put in. A key
     * the package doesn't have gives the key followed by the arguments.
     */
    public static String getMessage(Class anchor, String key, Object[] args) {
        try {
            String pattern = ResourceBundle.getBundle(anchor.getPackage().getName() + ".messages").getString(key);
            return MessageFormat.format(pattern, args);
        } catch (MissingResourceException e) {
            return args == null ? key : key + " " + Arrays.asList(args);
        }
    }
}
