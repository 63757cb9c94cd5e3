package org.braledex.openam.social.idp;

/**
 * Enum of the different available client authentication methods. Used by the Client Authentication Filter configuration
 * for client authentication.
 */
public enum ClientAuthenticationMethod {
    /**
     * Basic client authentication - Client ID & secret are included in the authorisation header as a Basic auth
     * header.
     */
    CLIENT_SECRET_BASIC,

    /**
     * Client authentication using the client ID & secret as POST parameters.
     */
    CLIENT_SECRET_POST,

    /**
     * Client authentication using a self-signed JWT, signed with the client's private key.
     */
    PRIVATE_KEY_JWT,

    /**
     * Client authentication using a self-signed JWT, signed with the client's private key and encrypted using a
     * public key obtained from the configured JWKS URI.
     */
    ENCRYPTED_PRIVATE_KEY_JWT,

    /**
     * Client authentication using mTLS; only the client ID is added to the request.
     */
    TLS_CLIENT_AUTH,

    /**
     * Client authentication using mTLS with a self-signed client certificate; only the client ID is added to the
     * request.
     */
    SELF_SIGNED_TLS_CLIENT_AUTH,

}
