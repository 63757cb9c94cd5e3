package org.braledex.oauth2.core.exceptions;

/**
 * The requested scope is invalid, unknown or malformed.
 */
public class InvalidScopeException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public InvalidScopeException(String message) {
        super(400, "invalid_scope", message);
    }
}
