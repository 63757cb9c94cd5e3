// Stand-in for the platform's JWT helpers: a JWE that cannot be decrypted.
package org.braledex.openam.jwt.exceptions;

/** Thrown when no key decrypts a JWE, or it does not hold a signed JWT. */
public class DecryptionFailedException extends Exception {

    /** Creates the exception with a message. */
    public DecryptionFailedException(String message) {
        super(message);
    }
}
