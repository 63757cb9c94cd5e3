package org.braledex.oauth2.core.exceptions;

/**
 * A request parameter, such as the request_uri, is invalid.
 */
public class InvalidRequestParameterException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public InvalidRequestParameterException(String message) {
        super(400, "invalid_request_uri", message);
    }
}
