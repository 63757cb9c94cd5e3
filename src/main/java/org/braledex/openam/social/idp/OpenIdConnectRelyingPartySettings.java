package org.braledex.openam.social.idp;

import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.oauth2.core.OAuth2Request;

/**
 * Interface to get settings specific to an OpenID Connect Relying Party.
 */
public interface OpenIdConnectRelyingPartySettings {

    /**
     * Returns the JWKSet for the Relying Party.
     * @param request the OAuth2 request
     * @return the JWKSet
     */
    JWKSet getJWKSet(OAuth2Request request);
}
