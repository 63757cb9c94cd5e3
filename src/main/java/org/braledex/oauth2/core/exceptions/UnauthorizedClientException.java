package org.braledex.oauth2.core.exceptions;

/**
 * The client is not authorized to use this grant or request.
 */
public class UnauthorizedClientException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public UnauthorizedClientException(String message) {
        super(400, "unauthorized_client", message);
    }
}
