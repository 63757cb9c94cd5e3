package org.braledex.openam.oauth2.token;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;

/**
 * Token realm validator
 *
 * Interface used for deciding if a token realm is valid with the given request
 */
public interface RealmValidator {

    /**
     * Validates whether a token realm is valid for the given request realm
     *
     * @param tokenRealm the token realm
     * @param request the OAuth 2 request
     * @throws InvalidGrantException if this validator deems the token realm invalid
     * @throws NotFoundException if the realms could not be processed
     */
    void validateTokenRealm(String tokenRealm, OAuth2Request request) throws InvalidGrantException, NotFoundException;

    /**
     * Flag which can be used to ignore token realm validation
     */
    public static final RealmValidator NULL_REALM_VALIDATOR = (String tokenRealm, OAuth2Request request) -> {
        // Null validator - nothing to do here
    };
}
