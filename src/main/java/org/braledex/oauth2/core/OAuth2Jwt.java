package org.braledex.oauth2.core;

import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.SignedJwt;

/**
 * A signed JWT sent to the provider, such as an ID token.
 */
public final class OAuth2Jwt {

    private final SignedJwt signedJwt;

    private OAuth2Jwt(SignedJwt signedJwt) {
        this.signedJwt = signedJwt;
    }

    /**
     * Reads a signed JWT.
     *
     * @param jwtString The JWT.
     * @return The JWT.
     * @throws org.braledex.json.jose.exceptions.InvalidJwtException If it is not a signed JWT.
     */
    public static OAuth2Jwt create(String jwtString) {
        return new OAuth2Jwt(new JwtReconstruction().reconstructJwt(jwtString, SignedJwt.class));
    }

    /** Gets the signed JWT. */
    public SignedJwt getSignedJwt() {
        return signedJwt;
    }
}
