package org.braledex.oauth2.core.exceptions;

/**
 * Client authentication failed.
 */
public class InvalidClientException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public InvalidClientException(String message) {
        super(401, "invalid_client", message);
    }
}
