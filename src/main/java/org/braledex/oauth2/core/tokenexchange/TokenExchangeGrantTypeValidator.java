/*
 * Checks the parameters of a token exchange request before it is handled, throwing
 * BadRequestException with a message naming the parameter at fault. Both subject_token and
 * subject_token_type are required, and actor_token and actor_token_type must be given together or
 * not at all. The grantType argument is not read.
 */
package org.braledex.oauth2.core.tokenexchange;

import org.braledex.oauth2.core.AuthorizeRequestValidator;
import org.braledex.oauth2.core.GrantType;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.BadRequestException;

/**
 * Grant type token exchange parameter validator.
 *
 */
public class TokenExchangeGrantTypeValidator implements AuthorizeRequestValidator {

    /**
     * Validates the exchange request.
     *
     * @param request {@link OAuth2Request}
     * @param grantType {@link GrantType}
     * @throws BadRequestException if the request is malformed
     */
    @Override
    public void validateRequest(final OAuth2Request request,
                                final GrantType grantType) throws BadRequestException {
        // Only null is rejected, so an empty value passes. The checks run in order, so a request
        // missing both subject parameters reports only subject_token.
        final String subjectToken = request.getParameter("subject_token");
        if (subjectToken == null) {
            throw new BadRequestException("subject_token not provided");
        }
        final String subjectTokenType = request.getParameter("subject_token_type");
        if (subjectTokenType == null) {
            throw new BadRequestException("subject_token_type not provided");
        }
        final String actorToken = request.getParameter("actor_token");
        final String actorTokenType = request.getParameter("actor_token_type");
        // This check and the next make the actor pair all-or-nothing: a token without a type and a
        // type without a token are both refused.
        if (actorToken != null && actorTokenType == null) {
            throw new BadRequestException("actor_token_type not provided");
        }
        if (actorToken == null && actorTokenType != null) {
            throw new BadRequestException("actor_token_type must not be provided without actor_token");
        }
    }

}
