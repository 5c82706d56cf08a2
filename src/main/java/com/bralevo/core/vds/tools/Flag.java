package com.bralevo.core.vds.tools;

/**
 * An option of a command line: its names, whether it takes a value, its default and description.
 * A CommandLineParser sets it from the arguments.
 */
public class Flag {

    /**
     * The kind of a flag that takes the next argument as its value; any other kind is a switch.
     */
    public static final int VALUE = 0;

    final String[] names;
    final int kind;
    final String defaultValue;
    final String description;
    boolean set;
    String value;

    /**
     * @param optional     false for a flag the command always reads; it then has a default
     * @param kind         VALUE, or 2 for a switch
     * @param hint         not used by this parser
     * @param reserved     not used by this parser
     * @param defaultValue the value when the flag is not given, or null
     */
    public Flag(String[] names, boolean optional, int kind, boolean hint, Object reserved,
            String defaultValue, String description) {
        this.names = names;
        this.kind = kind;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    /**
     * Whether the flag was given.
     */
    public boolean isSet() {
        return set;
    }

    /**
     * The value given, else the default (maybe null).
     */
    public String getValue() {
        return value != null ? value : defaultValue;
    }
}
