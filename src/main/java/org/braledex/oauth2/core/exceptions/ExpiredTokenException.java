package org.braledex.oauth2.core.exceptions;

/**
 * The token has expired.
 */
public class ExpiredTokenException extends OAuth2Exception {

    /**
     * Constructs a new exception with the default description.
     */
    public ExpiredTokenException() {
        super(400, "expired_token", "The token has expired.");
    }
}
