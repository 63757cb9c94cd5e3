package org.braledex.oauth2.core;

import org.braledex.oauth2.core.exceptions.UnsupportedGrantTypeException;

/**
 * The OAuth2 grant types, each with the grant_type value that names it at the token endpoint.
 */
public enum GrantType {
    AUTHORIZATION_CODE("authorization_code"),
    IMPLICIT("implicit"),
    PASSWORD("password"),
    CLIENT_CREDENTIALS("client_credentials"),
    REFRESH_TOKEN("refresh_token"),
    UMA2("urn:ietf:params:oauth:grant-type:uma-ticket"),
    DEVICE_CODE("urn:ietf:params:oauth:grant-type:device_code"),
    SAML2("urn:ietf:params:oauth:grant-type:saml2-bearer"),
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer"),
    BACK_CHANNEL("urn:openid:params:grant-type:ciba"),
    TOKEN_EXCHANGE("urn:ietf:params:oauth:grant-type:token-exchange");

    private final String tokenEndpointReference;

    GrantType(String tokenEndpointReference) {
        this.tokenEndpointReference = tokenEndpointReference;
    }

    /**
     * Gets the grant type a grant_type value names.
     *
     * @param reference The grant_type value.
     * @return The grant type.
     * @throws UnsupportedGrantTypeException If no grant type has that name.
     */
    public static GrantType parseTokenEndpointReference(String reference) throws UnsupportedGrantTypeException {
        for (GrantType grantType : values()) {
            if (grantType.tokenEndpointReference.equals(reference)) {
                return grantType;
            }
        }
        throw new UnsupportedGrantTypeException("Unsupported grant type: " + reference);
    }
}
