package org.braledex.oauth2.restlet.remoteconsent;

/**
 * Thrown when a remote consent request is invalid or the realm has no remote consent service.
 */
public class RemoteConsentServiceInvalidArgumentException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public RemoteConsentServiceInvalidArgumentException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and a cause.
     */
    public RemoteConsentServiceInvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
