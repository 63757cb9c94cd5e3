package org.braledex.oauth2.core.exceptions;

import javax.inject.Singleton;

import org.braledex.oauth2.core.OAuth2Request;

/**
 * Creates the exception that tells a client its authentication failed.
 */
@Singleton
public class ClientAuthenticationFailureFactory {

    /**
     * Creates an invalid client exception for the request.
     *
     * @param request The OAuth2 request.
     * @param message The description of the failure.
     * @return The exception to throw.
     */
    public InvalidClientException getException(OAuth2Request request, String message) {
        return new InvalidClientException(message);
    }
}
