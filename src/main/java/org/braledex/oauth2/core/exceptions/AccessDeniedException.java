package org.braledex.oauth2.core.exceptions;

/**
 * The resource owner or the server denied the request.
 */
public class AccessDeniedException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public AccessDeniedException(String message) {
        super(400, "access_denied", message);
    }

    /**
     * Constructs a new exception from its cause.
     *
     * @param cause The cause.
     */
    public AccessDeniedException(Throwable cause) {
        super(400, "access_denied", cause.getMessage(), cause);
    }
}
