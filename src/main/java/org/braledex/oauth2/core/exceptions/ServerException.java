package org.braledex.oauth2.core.exceptions;

/**
 * The authorization server met an unexpected condition.
 */
public class ServerException extends OAuth2Exception {

    /**
     * Constructs a new exception with the given message.
     *
     * @param message The description of the error.
     */
    public ServerException(String message) {
        super(500, "server_error", message);
    }

    /**
     * Constructs a new exception with the given message and cause.
     *
     * @param message The description of the error.
     * @param cause The cause.
     */
    public ServerException(String message, Throwable cause) {
        super(500, "server_error", message, cause);
    }

    /**
     * Constructs a new exception from its cause.
     *
     * @param cause The cause.
     */
    public ServerException(Throwable cause) {
        super(500, "server_error", cause.getMessage(), cause);
    }
}
