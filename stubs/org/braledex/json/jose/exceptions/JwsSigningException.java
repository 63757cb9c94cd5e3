// Stand-in for the maker's JOSE library: a JWS signing failure.
package org.braledex.json.jose.exceptions;

/** Thrown when a JWS cannot be signed. */
public class JwsSigningException extends RuntimeException {

    /** Creates the exception with a message and a cause. */
    public JwsSigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
