package org.braledex.openam.oauth2.token;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.openam.identity.idm.IdentityUtils;

/**
 * Gives OAuth2 scripts the caller's session and identity and plain views of the client and the request.
 */
public class OAuth2ScriptHelper {

    private final SSOTokenManager ssoTokenManager;
    private final PrivilegedAction<SSOToken> adminTokenAction;
    private final IdentityUtils identityUtils;

    @Inject
    public OAuth2ScriptHelper(SSOTokenManager ssoTokenManager, PrivilegedAction<SSOToken> adminTokenAction,
            IdentityUtils identityUtils) {
        this.ssoTokenManager = ssoTokenManager;
        this.adminTokenAction = adminTokenAction;
        this.identityUtils = identityUtils;
    }

    /**
     * Returns the session of the request's user.
     *
     * @param request The OAuth2 request.
     * @return The session, or null when the request has none.
     */
    public SSOToken getUsersSession(OAuth2Request request) {
        try {
            return ssoTokenManager.createSSOToken(request.getServletRequest());
        } catch (SSOException e) {
            return null;
        }
    }

    /**
     * Returns the identity of the resource owner: the client's agent for a client credentials grant, else the user.
     *
     * @param resourceOwnerId The resource owner's id.
     * @param realm The realm's path.
     * @param grantType The grant type.
     * @return The identity.
     * @throws UnauthorizedClientException If the identity cannot be found.
     */
    public AMIdentity getUsersIdentity(String resourceOwnerId, String realm, String grantType)
            throws UnauthorizedClientException {
        IdType type = "client_credentials".equals(grantType) ? IdType.AGENT : IdType.USER;
        try {
            return identityUtils.getAmIdentity(AccessController.doPrivileged(adminTokenAction), resourceOwnerId,
                    type, realm);
        } catch (SSOException | IdRepoException e) {
            throw new UnauthorizedClientException("Unable to find the identity " + resourceOwnerId);
        }
    }

    /**
     * Returns the client's properties for a script.
     *
     * @param clientRegistration The client, may be null.
     * @return A map of the client's id and default scopes, or null.
     */
    public Object getScriptOAuth2ClientProperties(ClientRegistration clientRegistration) {
        if (clientRegistration == null) {
            return null;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("clientId", clientRegistration.getClientId());
        properties.put("defaultScopes", getScriptFriendlyScopes(clientRegistration.getDefaultScopes()));
        return properties;
    }

    /**
     * Returns scopes as a list a script can index.
     *
     * @param scopes The scopes, may be null.
     * @return A copy of the scopes, or null.
     */
    public Object getScriptFriendlyScopes(Set<String> scopes) {
        return scopes == null ? null : new ArrayList<>(scopes);
    }

    /**
     * Returns the request's realm and parameters for a script.
     *
     * @param request The OAuth2 request.
     * @return A map with "realm" and "requestParams" (each parameter's values as a list).
     */
    public Object getScriptOAuth2RequestProperties(OAuth2Request request) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("realm", request.getRealm().asPath());
        Map<String, List<String>> parameters = new HashMap<>();
        HttpServletRequest servletRequest = request.getServletRequest();
        if (servletRequest != null) {
            servletRequest.getParameterMap().forEach((name, values) -> parameters.put(name, List.of(values)));
        }
        properties.put("requestParams", parameters);
        return properties;
    }
}
