// Stand-in for the maker's JOSE library: a JWK set that cannot be loaded.
package org.braledex.json.jose.exceptions;

/** Thrown when a JWK set cannot be fetched or read. */
public class FailedToLoadJWKException extends Exception {

    /** Creates the exception with a message and a cause. */
    public FailedToLoadJWKException(String message, Throwable cause) {
        super(message, cause);
    }
}
