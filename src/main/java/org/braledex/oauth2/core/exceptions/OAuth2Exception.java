package org.braledex.oauth2.core.exceptions;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.restlet.OAuth2ChfException;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.owasp.esapi.ESAPI;

/**
 * An exception class that represents OAuth2 error conditions.
 */
public abstract class OAuth2Exception extends Exception {

    /**
     * statusCode is the HTTP status for the response, while error is the OAuth2 error code string
     * such as "invalid_request".
     */
    private final int statusCode;
    private final String error;
    private final OAuth2Constants.UrlLocation parameterLocation;

    /**
     * Constructs an OAuth2Exception using the provided details.
     *
     * @param statusCode The status code to be used.
     * @param error The error to be returned. Must not be null.
     * @param description The description of the error to be returned. Must not be null.
     */
    public OAuth2Exception(int statusCode, String error, String description) {
        // Defaults the parameter location to QUERY, so error parameters go back in the query
        // string unless a subclass picks another location.
        this(statusCode, error, description, OAuth2Constants.UrlLocation.QUERY);
    }

    /**
     * Constructs an OAuth2Exception using the provided details.
     *
     * @param statusCode The status code to be used.
     * @param error The error to be returned. Must not be null.
     * @param description The description of the error to be returned. Must not be null.
     * @param cause The cause of the exception. Must not be null.
     */
    public OAuth2Exception(int statusCode, String error, String description, Throwable cause) {
        this(statusCode, error, description, OAuth2Constants.UrlLocation.QUERY, cause);
    }

    /**
     * Constructs an OAuth2Exception using the provided details.
     *
     * @param statusCode The status code to be used.
     * @param error The error to be returned. Must not be null.
     * @param description The description of the error to be returned. Must not be null.
     * @param parameterLocation The location the parameters should be put in the return url.
     */
    public OAuth2Exception(int statusCode, String error, String description,
            OAuth2Constants.UrlLocation parameterLocation) {
        // The description becomes the exception message, and toChfException reads it back through
        // getMessage().
        super(description);
        this.statusCode = statusCode;
        this.error = error;
        this.parameterLocation = parameterLocation;
    }

    /**
     * Constructs an OAuth2Exception using the provided details.
     *
     * @param statusCode The status code to be used.
     * @param error The error to be returned. Must not be null.
     * @param description The description of the error to be returned. Must not be null.
     * @param parameterLocation The location the parameters should be put in the return url.
     * @param cause The cause of the exception. Must not be null.
     */
    public OAuth2Exception(int statusCode, String error, String description,
            OAuth2Constants.UrlLocation parameterLocation, Throwable cause) {
        super(description, cause);
        this.statusCode = statusCode;
        this.error = error;
        this.parameterLocation = parameterLocation;
    }

    /**
     * Gets the status code.
     *
     * @return The status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gets the error.
     *
     * @return The error.
     */
    public String getError() {
        return error;
    }

    /**
     * Gets the parameter location of the query parameters.
     *
     * @return The location of the query parameters.
     */
    public OAuth2Constants.UrlLocation getParameterLocation() {
        return parameterLocation;
    }

    /**
     * Produces a OAuth2ChfException for this Exception.
     * @param request The OAuth2Request.
     * @return The corresponding OAuth2ChfException.
     */
    public OAuth2ChfException toChfException(OAuth2Request request) {
        // state is echoed back to the client, so it is encoded for use in an XML attribute first.
        // Both parameters are cast to String, so a non-string parameter value fails with
        // ClassCastException.
        return new OAuth2ChfException(getStatusCode(), getError(), getMessage(),
                (String) request.getParameter("redirect_uri"),
                ESAPI.encoder().encodeForXMLAttribute((String) request.getParameter("state")), getParameterLocation(),
                null, this);
    }
}
