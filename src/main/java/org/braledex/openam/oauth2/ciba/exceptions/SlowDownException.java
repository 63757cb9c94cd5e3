package org.braledex.openam.oauth2.ciba.exceptions;

import org.braledex.oauth2.core.exceptions.OAuth2Exception;

/**
 * CIBA poll answer: The client is polling too often: slow down.
 */
public class SlowDownException extends OAuth2Exception {

    /**
     * Constructs a new exception with the default description.
     */
    public SlowDownException() {
        super(400, "slow_down", "The client is polling too often: slow down.");
    }
}
