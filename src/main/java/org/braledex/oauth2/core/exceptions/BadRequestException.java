package org.braledex.oauth2.core.exceptions;

/**
 * The request could not be understood.
 */
public class BadRequestException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public BadRequestException(String message) {
        super(400, "bad_request", message);
    }
}
