package org.braledex.oauth2.core.exceptions;

/**
 * The request is missing a parameter or is otherwise malformed.
 */
public class InvalidRequestException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public InvalidRequestException(String message) {
        super(400, "invalid_request", message);
    }
}
