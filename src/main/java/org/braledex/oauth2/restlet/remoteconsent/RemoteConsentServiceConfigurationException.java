package org.braledex.oauth2.restlet.remoteconsent;

/**
 * Thrown when the remote consent service is misconfigured in AM.
 */
public class RemoteConsentServiceConfigurationException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public RemoteConsentServiceConfigurationException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a cause.
     */
    public RemoteConsentServiceConfigurationException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates the exception with a message and a cause.
     */
    public RemoteConsentServiceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
