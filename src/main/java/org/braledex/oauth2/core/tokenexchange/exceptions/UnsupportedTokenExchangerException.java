package org.braledex.oauth2.core.tokenexchange.exceptions;

import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.oauth2.OAuth2Constants;

/**
 * Indicates that the resource server does not support the combination of subject and actor tokens.
 */
public class UnsupportedTokenExchangerException extends OAuth2Exception {

    /**
     * Public constructor with URL location defaulted to Query.
     *
     * @param message The message to be returned to the client.
     */
    public UnsupportedTokenExchangerException(String message) {
        // Delegates so the status code and error code are fixed in one constructor.
        this(message, OAuth2Constants.UrlLocation.QUERY);
    }

    /**
     *
     * Public constructor.
     *
     * @param message The message to be returned to the client.
     * @param parameterLocation The parameterLocation of where the message should be placed.
     */
    public UnsupportedTokenExchangerException(String message, OAuth2Constants.UrlLocation parameterLocation) {
        // Always HTTP 400 with error code "unsupported_token_exchanger"; only the message and
        // where it is placed vary.
        super(400, "unsupported_token_exchanger", message, parameterLocation);
    }

}
