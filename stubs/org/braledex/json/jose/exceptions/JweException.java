// Stand-in for the maker's JOSE library: a JWE failure.
package org.braledex.json.jose.exceptions;

/** Thrown when a JWE cannot be built, parsed or decrypted. */
public class JweException extends RuntimeException {

    /** Creates the exception with a message. */
    public JweException(String message) {
        super(message);
    }

    /** Creates the exception with a message and a cause. */
    public JweException(String message, Throwable cause) {
        super(message, cause);
    }
}
