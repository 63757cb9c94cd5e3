package org.braledex.oauth2.core.exceptions;

/**
 * The grant type is not supported by the server.
 */
public class UnsupportedGrantTypeException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public UnsupportedGrantTypeException(String message) {
        super(400, "unsupported_grant_type", message);
    }
}
