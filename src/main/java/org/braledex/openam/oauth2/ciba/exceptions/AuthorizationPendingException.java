package org.braledex.openam.oauth2.ciba.exceptions;

import org.braledex.oauth2.core.exceptions.OAuth2Exception;

/**
 * CIBA poll answer: The authorization request is still pending.
 */
public class AuthorizationPendingException extends OAuth2Exception {

    /**
     * Constructs a new exception with the default description.
     */
    public AuthorizationPendingException() {
        super(400, "authorization_pending", "The authorization request is still pending.");
    }
}
