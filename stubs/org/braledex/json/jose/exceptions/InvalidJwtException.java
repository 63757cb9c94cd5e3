// Stand-in for the maker's JOSE library: an invalid JWT.
package org.braledex.json.jose.exceptions;

/** Thrown when a JWT is malformed or fails a check. */
public class InvalidJwtException extends RuntimeException {

    /** Creates the exception with a message. */
    public InvalidJwtException(String message) {
        super(message);
    }

    /** Creates the exception with a message and a cause. */
    public InvalidJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
