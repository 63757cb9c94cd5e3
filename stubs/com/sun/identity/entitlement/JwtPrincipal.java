// Stand-in for the platform's policy principal built from JWT claims.
package com.sun.identity.entitlement;

import java.security.Principal;

import org.braledex.json.JsonValue;

/** A policy subject made of JWT claims in a realm; its name is the "sub" claim. */
public class JwtPrincipal implements Principal {

    private final JsonValue claims;

    /** Creates the principal from the claims and realm. */
    public JwtPrincipal(JsonValue claims, String realm) {
        this.claims = claims;
    }

    @Override
    public String getName() {
        return claims.get("sub").asString();
    }
}
