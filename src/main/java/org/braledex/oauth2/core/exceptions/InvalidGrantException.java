package org.braledex.oauth2.core.exceptions;

/**
 * The provided grant or token is invalid, expired or revoked.
 */
public class InvalidGrantException extends OAuth2Exception {

    /**
     * Constructs a new exception with the default description.
     */
    public InvalidGrantException() {
        super(400, "invalid_grant", "The provided access grant is invalid, expired, or revoked.");
    }

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public InvalidGrantException(String message) {
        super(400, "invalid_grant", message);
    }

    /**
     * Constructs a new exception with the given message and cause.
     *
     * @param message The description of the error.
     * @param cause The cause.
     */
    public InvalidGrantException(String message, Throwable cause) {
        super(400, "invalid_grant", message, cause);
    }
}
