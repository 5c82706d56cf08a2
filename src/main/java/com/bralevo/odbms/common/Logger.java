package com.bralevo.odbms.common;

/**
 * The logger of a package. It is a java.util.logging logger, so the usual logging configuration
 * applies to it.
 */
public final class Logger extends java.util.logging.Logger {

    Logger(String name) {
        super(name, null);
    }
}
