// Stand-in for the platform's SSO provider plug-in contract.
package com.iplanet.sso;

import java.security.Principal;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/** Creates and validates the SSO tokens of one kind; loaded by class name through its no-arg constructor. */
public interface SSOProviderPlugin {

    /** Whether the plug-in handles the request's token. */
    boolean isApplicable(HttpServletRequest request);

    /** Whether the plug-in handles the token id. */
    boolean isApplicable(String tokenId);

    /** Creates a token from the request. */
    SSOToken createSSOToken(HttpServletRequest request) throws UnsupportedOperationException, SSOException;

    /** Creates a token for a principal and password. */
    SSOToken createSSOToken(Principal principal, String password) throws SSOException, UnsupportedOperationException;

    /** Creates a token from its id. */
    SSOToken createSSOToken(String tokenId) throws SSOException, UnsupportedOperationException;

    /** Creates a token from its id, with the session flags. */
    SSOToken createSSOToken(String tokenId, boolean checkForAuthLess, boolean resetIdleTimeout)
            throws SSOException, UnsupportedOperationException;

    /** Creates a token from its id for a client address. */
    SSOToken createSSOToken(String tokenId, String ipAddress) throws SSOException, UnsupportedOperationException;

    /** Destroys a token. */
    void destroyToken(SSOToken token) throws SSOException;

    /** Whether the token is valid. */
    boolean isValidToken(SSOToken token);

    /** Whether the token is valid, optionally clearing the session cache. */
    boolean isValidToken(SSOToken token, boolean clearSessionCache);

    /** Throws unless the token is valid. */
    void validateToken(SSOToken token) throws SSOException;

    /** Refreshes the token's session. */
    void refreshSession(SSOToken token) throws SSOException;

    /** Refreshes the token's session, optionally telling the session objects. */
    void refreshSession(SSOToken token, boolean notifySessionObjects) throws SSOException;

    /** Destroys one token on behalf of another. */
    void destroyToken(SSOToken destroyer, SSOToken destroyed) throws SSOException;

    /** Logs the token's session out. */
    void logout(SSOToken token) throws SSOException;

    /** The valid sessions the token may see that match the pattern. */
    Set<SSOToken> getValidSessions(SSOToken token, String pattern) throws SSOException;
}
