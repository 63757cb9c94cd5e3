package org.braledex.oauth2.core.exceptions;

/**
 * A requested entity, such as a realm or a grant, could not be found.
 */
public class NotFoundException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public NotFoundException(String message) {
        super(404, "not_found", message);
    }

    /**
     * Constructs a new exception with the given message and cause.
     *
     * @param message The description of the error.
     * @param cause The cause.
     */
    public NotFoundException(String message, Throwable cause) {
        super(404, "not_found", message, cause);
    }

    /**
     * Constructs a new exception from its cause.
     *
     * @param cause The cause.
     */
    public NotFoundException(Throwable cause) {
        super(404, "not_found", cause.getMessage(), cause);
    }
}
