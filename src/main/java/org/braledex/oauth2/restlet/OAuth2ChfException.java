package org.braledex.oauth2.restlet;

import java.util.Map;

import org.braledex.openam.oauth2.OAuth2Constants;

/**
 * An OAuth2 error as the endpoint that writes the HTTP response sees it: it keeps what it is given.
 */
public class OAuth2ChfException extends RuntimeException {

    private final int statusCode;
    private final String error;
    private final String redirectUri;
    private final String state;
    private final OAuth2Constants.UrlLocation parameterLocation;

    /**
     * Constructs a new exception.
     *
     * @param statusCode The HTTP status of the response.
     * @param error The OAuth2 error code.
     * @param description The error description.
     * @param redirectUri The redirect URI of the request, or null.
     * @param state The state of the request, encoded for an XML attribute, or null.
     * @param parameterLocation Where the error parameters go in the redirect URI.
     * @param headers Extra response headers, or null; the endpoint writes none.
     * @param cause The cause.
     */
    public OAuth2ChfException(int statusCode, String error, String description, String redirectUri, String state,
            OAuth2Constants.UrlLocation parameterLocation, Map<String, String> headers, Throwable cause) {
        super(description, cause);
        this.statusCode = statusCode;
        this.error = error;
        this.redirectUri = redirectUri;
        this.state = state;
        this.parameterLocation = parameterLocation;
    }

    /** @return The HTTP status of the response. */
    public int getStatusCode() {
        return statusCode;
    }

    /** @return The OAuth2 error code. */
    public String getError() {
        return error;
    }

    /** @return The redirect URI, or null. */
    public String getRedirectUri() {
        return redirectUri;
    }

    /** @return The encoded state, or null. */
    public String getState() {
        return state;
    }

    /** @return Where the error parameters go. */
    public OAuth2Constants.UrlLocation getParameterLocation() {
        return parameterLocation;
    }
}
