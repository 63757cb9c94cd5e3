// Stand-in for the platform's debug log: named loggers over slf4j.
package com.sun.identity.shared.debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A named debug log; messages take slf4j "{}" parameters and an optional trailing Throwable. */
public final class Debug {

    private final Logger logger;

    private Debug(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    /** The debug log of a name. */
    public static Debug getInstance(String name) {
        return new Debug(name);
    }

    /** Logs a detail message. */
    public void message(String message, Object... params) {
        logger.debug(message, params);
    }

    /** Logs a warning. */
    public void warning(String message, Object... params) {
        logger.warn(message, params);
    }

    /** Logs an error. */
    public void error(String message, Object... params) {
        logger.error(message, params);
    }

    /** Whether errors are logged. */
    public boolean errorEnabled() {
        return logger.isErrorEnabled();
    }
}
