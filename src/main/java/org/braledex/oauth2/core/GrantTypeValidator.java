package org.braledex.oauth2.core;

import java.util.Map;

import javax.inject.Inject;

import org.braledex.oauth2.core.exceptions.BadRequestException;

/**
 * Checks a token request with the parameter validator registered for its grant type.
 */
public class GrantTypeValidator implements AuthorizeRequestValidator {

    private final Map<GrantType, AuthorizeRequestValidator> validators;

    /**
     * Constructs a new GrantTypeValidator.
     *
     * @param validators The parameter validators, by grant type.
     */
    @Inject
    public GrantTypeValidator(Map<GrantType, AuthorizeRequestValidator> validators) {
        this.validators = validators;
    }

    @Override
    public void validateRequest(OAuth2Request request, GrantType grantType) throws BadRequestException {
        AuthorizeRequestValidator validator = validators.get(grantType);
        if (validator != null) {
            validator.validateRequest(request, grantType);
        }
    }
}
