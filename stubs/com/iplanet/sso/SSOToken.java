// Stand-in for the platform's SSO token: the view of a signed-in caller's session.
package com.iplanet.sso;

import java.net.InetAddress;
import java.security.Principal;
import java.util.Map;

/** A signed-in caller's session. */
public interface SSOToken {

    /** The principal the session belongs to. */
    Principal getPrincipal() throws SSOException;

    /** The authentication type. */
    String getAuthType() throws SSOException;

    /** The authentication level. */
    int getAuthLevel() throws SSOException;

    /** The client's address. */
    InetAddress getIPAddress() throws SSOException;

    /** The client's host name. */
    String getHostName() throws SSOException;

    /** Seconds left before the session expires. */
    long getTimeLeft() throws SSOException;

    /** The session's maximum time in minutes. */
    long getMaxSessionTime() throws SSOException;

    /** Seconds the session has been idle. */
    long getIdleTime() throws SSOException;

    /** The session's maximum idle time in minutes. */
    long getMaxIdleTime() throws SSOException;

    /** The token's id. */
    SSOTokenID getTokenID();

    /** Sets a session property. */
    void setProperty(String key, String value) throws SSOException;

    /** A session property, or null. */
    String getProperty(String key) throws SSOException;

    /** A session property, or null; the flag is kept for callers. */
    String getProperty(String key, boolean useProperty) throws SSOException;

    /** All session properties. */
    Map<String, String> getProperties() throws SSOException;

    /** Adds a listener for token changes. */
    void addSSOTokenListener(SSOTokenListener listener) throws SSOException;

    /** Whether the token is restricted. */
    boolean isTokenRestricted() throws SSOException;

    /** The master token id behind a restricted token. */
    String dereferenceRestrictedTokenID(SSOToken requester, String restrictingToken) throws SSOException;
}
