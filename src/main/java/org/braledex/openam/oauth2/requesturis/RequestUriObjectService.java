package org.braledex.openam.oauth2.requesturis;

import org.braledex.oauth.OAuthException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.social.idp.OpenIDConnectClientConfig;

public interface RequestUriObjectService {
    /**
     * Resolves a reference from createRequestObjectReference back to a signed, and possibly
     * encrypted, request object JWT for the given realm.
     */
    String getRequestObjectFromReference(String requestObjectReference, Realm realm) throws OAuthException;

    /**
     * Creates a request object jwt using values of the OpenID Connect client configuration.
     */
    String createRequestObject(OpenIDConnectClientConfig oidcConfig, Realm realm) throws OAuthException;

    /**
     * Creates a reference to a stored request object built from values of the OpenID Connect client configuration.
     */
    String createRequestObjectReference(OpenIDConnectClientConfig oidcConfig) throws OAuthException;
}
