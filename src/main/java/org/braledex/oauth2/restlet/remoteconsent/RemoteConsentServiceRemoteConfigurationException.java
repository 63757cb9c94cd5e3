package org.braledex.oauth2.restlet.remoteconsent;

/**
 * Thrown when the remote end does not publish the keys needed to sign and encrypt a consent response.
 */
public class RemoteConsentServiceRemoteConfigurationException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public RemoteConsentServiceRemoteConfigurationException(String message) {
        super(message);
    }
}
