package org.braledex.openam.oauth2;

import org.restlet.Request;

/**
 * An unchecked OAuth2 error raised while a request is handled.
 */
public class OAuthProblemException extends RuntimeException {

    private OAuthProblemException(OAuthError error, String description) {
        super(error.code + ": " + description);
    }

    /**
     * The OAuth2 errors raised this way.
     */
    public enum OAuthError {
        /** The server failed. */
        SERVER_ERROR("server_error"),
        /** The request was malformed. */
        BAD_REQUEST("bad_request");

        private final String code;

        OAuthError(String code) {
            this.code = code;
        }

        /**
         * Creates the exception for this error on the given request.
         *
         * @param request The request being handled.
         * @param description The description of the error.
         * @return The exception, for the caller to throw.
         */
        public OAuthProblemException handle(Request request, String description) {
            return new OAuthProblemException(this, description);
        }
    }
}
