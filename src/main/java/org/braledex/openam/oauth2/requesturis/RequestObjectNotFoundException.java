/*
 * Thrown when no stored request object matches a reference; only this package can construct it.
 */
package org.braledex.openam.oauth2.requesturis;

import org.braledex.oauth.OAuthException;

public class RequestObjectNotFoundException extends OAuthException {
    RequestObjectNotFoundException(String message) {
        super(message);
    }
}
