/*
 * Subclass of java.util.logging.Level whose six constants repeat the standard names and numeric
 * values, so they rank like the standard levels.
 */
package com.bralevo.odbms.common;

/**
 * The logging levels, the same as those of java.util.logging.
 */
public final class Level extends java.util.logging.Level {

    public static final Level SEVERE = new Level("SEVERE", 1000);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level FINE = new Level("FINE", 500);
    public static final Level FINER = new Level("FINER", 400);
    public static final Level FINEST = new Level("FINEST", 300);

    /**
     * Private, so these six constants are the only instances.
     */
    private Level(String name, int value) {
        super(name, value);
    }
}
