/*
 * Immutable pairing of an OpenID Connect provider configuration with the claims of a request
 * object built for it; both must be non-null. The claims map is kept and returned as passed, so
 * caller changes to it show through.
 */
package org.braledex.openam.oauth2.requesturis;

import java.util.Map;
import java.util.Objects;

import org.braledex.openam.social.idp.OpenIDConnectClientConfig;

public final class RequestObject {
    private final OpenIDConnectClientConfig oidcProvider;
    private final Map<String, String> requestObjectClaims;

    public RequestObject(OpenIDConnectClientConfig oidcProvider, Map<String, String> requestObjectClaims) {
        Objects.requireNonNull(oidcProvider);
        Objects.requireNonNull(requestObjectClaims);
        this.oidcProvider = oidcProvider;
        this.requestObjectClaims = requestObjectClaims;
    }

    public OpenIDConnectClientConfig getOidcProvider() {
        return oidcProvider;
    }

    public Map<String, String> getClaims() {
        return requestObjectClaims;
    }
}
