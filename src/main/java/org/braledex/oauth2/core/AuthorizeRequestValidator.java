package org.braledex.oauth2.core;

import org.braledex.oauth2.core.exceptions.BadRequestException;

/**
 * Checks the parameters a grant type needs on a request.
 */
public interface AuthorizeRequestValidator {

    /**
     * Checks the request.
     *
     * @param request The request.
     * @param grantType The grant type asked for.
     * @throws BadRequestException If a parameter is missing or wrong.
     */
    void validateRequest(OAuth2Request request, GrantType grantType) throws BadRequestException;
}
