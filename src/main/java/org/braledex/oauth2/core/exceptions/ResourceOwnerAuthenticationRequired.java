package org.braledex.oauth2.core.exceptions;

import java.net.URI;

import org.braledex.http.protocol.Cookie;

/**
 * Resource Owner authentication is required.
 */
public class ResourceOwnerAuthenticationRequired extends OAuth2Exception {

    private final URI redirectUri;
    private final Cookie[] cookies;

    /**
     * Constructs a new ResourceOwnerAuthenticationRequired exception.
     *
     * @param redirectUri The redirect URI for where the end user should be authenticated.
     * @param cookies The cookies to maintain the session information.
     */
    public ResourceOwnerAuthenticationRequired(URI redirectUri, Cookie... cookies) {
        // 307 is the HTTP Temporary Redirect status. The error code and description are fixed
        // here; only the target URI and the cookies vary.
        super(307, "redirection_temporary", "The request requires a redirect.");
        this.redirectUri = redirectUri;
        // The varargs array is kept and returned by getCookie without a copy, so later changes to
        // it by the caller show through.
        this.cookies = cookies;
    }

    /**
     * Gets the redirect URI.
     *
     * @return The redirect URI.
     */
    public URI getRedirectUri() {
        return redirectUri;
    }

    /**
     * Gets the cookies to maintain the session information.
     *
     * @return The cookies.
     */
    public Cookie[] getCookie() {
        return cookies;
    }
}
