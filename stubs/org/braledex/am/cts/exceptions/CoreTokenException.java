// Stand-in for the platform's core token store exception.
package org.braledex.am.cts.exceptions;

/**
 * Thrown when the core token store cannot do an operation.
 */
public class CoreTokenException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public CoreTokenException(String message) {
        super(message);
    }
}
