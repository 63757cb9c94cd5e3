// Stand-in for the platform's blacklist exception.
package org.braledex.openam.blacklist;

/**
 * Thrown when the blacklist cannot be read or written.
 */
public class BlacklistException extends Exception {

    /**
     * Creates the exception with a message and a cause.
     */
    public BlacklistException(String message, Throwable cause) {
        super(message, cause);
    }
}
