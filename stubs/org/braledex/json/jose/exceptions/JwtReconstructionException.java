// Stand-in for the maker's JOSE library: a JWT string that cannot be parsed.
package org.braledex.json.jose.exceptions;

/** Thrown when a string cannot be read as a JWT. */
public class JwtReconstructionException extends InvalidJwtException {

    /** Creates the exception with a message and a cause. */
    public JwtReconstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
