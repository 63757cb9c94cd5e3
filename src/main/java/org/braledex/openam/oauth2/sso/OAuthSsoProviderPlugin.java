/*
 * Hooks the OAuth tokens into the SSO provider framework, but only to recognise and check them. A
 * string token id is claimed when it starts with this package's name, which is the prefix
 * OAuthSsoToken puts on its token ids. Request-based matching is always refused, and every create
 * method throws. Refresh, destroy, logout and listing do nothing or return nothing, and validity
 * depends only on the token's concrete class.
 */
package org.braledex.openam.oauth2.sso;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOProviderPlugin;
import com.iplanet.sso.SSOToken;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class OAuthSsoProviderPlugin implements SSOProviderPlugin {

    @Override
    public boolean isApplicable(HttpServletRequest httpServletRequest) {
        return false;
    }

    @Override
    public boolean isApplicable(String token) {
        // For example, an id of the form "org.braledex.openam.oauth2.sso:<universal id>" matches.
        // A null token returns false instead of throwing.
        return token != null && token.startsWith(getClass().getPackage().getName());
    }

    @Override
    public SSOToken createSSOToken(HttpServletRequest request) throws UnsupportedOperationException, SSOException {
        throw new UnsupportedOperationException("Cannot create OAuth SSO Tokens");
    }

    @Override
    public SSOToken createSSOToken(Principal principal, String password)
            throws SSOException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot create OAuth SSO Tokens");
    }

    @Override
    public SSOToken createSSOToken(String id) throws SSOException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot create OAuth SSO Tokens");
    }

    @Override
    public SSOToken createSSOToken(String tokenId, boolean checkForAuthLess, boolean resetIdleTimeout)
            throws SSOException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot create OAuth SSO Tokens");
    }

    @Override
    public SSOToken createSSOToken(String tokenId, String ipAddress) throws SSOException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot create OAuth SSO Tokens");
    }

    @Override
    public void destroyToken(SSOToken token) throws SSOException {
        // The plugin keeps no record of tokens, so there is nothing to remove.
        return;
    }

    @Override
    public boolean isValidToken(SSOToken token) {
        // No expiry, identity or session lookup takes place, so any instance of the two token
        // classes passes. A null token fails because instanceof is false for null.
        return token instanceof ResourceOwnerSsoToken || token instanceof ClientCredentialsSsoToken;
    }

    @Override
    public boolean isValidToken(SSOToken token, boolean clearSessionCache) {
        // The cache flag is ignored, since this plugin holds no session cache.
        return isValidToken(token);
    }

    @Override
    public void validateToken(SSOToken token) throws SSOException {
        // Reuses the class check, so a null token or any other SSOToken type ends in an
        // SSOException.
        if (!isValidToken(token)) {
            throw new SSOException("Not a valid token");
        }
    }

    @Override
    public void refreshSession(SSOToken refreshed) throws SSOException {
    }

    @Override
    public void refreshSession(SSOToken refreshed, boolean notifySessionObjects) throws SSOException {
    }

    @Override
    public void destroyToken(SSOToken destroyer, SSOToken destroyed) throws SSOException {
    }

    @Override
    public void logout(SSOToken token) throws SSOException {
    }

    @Override
    public Set<SSOToken> getValidSessions(SSOToken token, String pattern) throws SSOException {
        // Tokens are not tracked, so no sessions can be listed whatever the pattern.
        return Collections.emptySet();
    }

}
