package org.braledex.openam.oauth2.ciba;

import java.time.Duration;

import org.braledex.util.Reject;

/**
 * Models a back channel authentication session.
 */
public final class BackChannelSession {

    /**
     * When the service builds a session, both durations are whole seconds taken from the provider
     * settings.
     */
    private final String authReqId;
    private final Duration expirationTime;
    private final Duration pollingInterval;

    private BackChannelSession(String authReqId, Duration expirationTime, Duration pollingInterval) {
        this.authReqId = authReqId;
        this.expirationTime = expirationTime;
        this.pollingInterval = pollingInterval;
    }

    /**
     * Get the authentication request id which relates to the back channel session.
     *
     * @return The authentication request id
     */
    public String getAuthReqId() {
        return authReqId;
    }

    /**
     * Get the back channel session expiration time.
     *
     * @return The expiration time
     */
    public Duration getExpirationTime() {
        return expirationTime;
    }

    /**
     * Get the back channel session polling interval.
     *
     * @return The polling interval
     */
    public Duration getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Factory method to create a back channel authentication session.
     *
     * @param authReqId The authentication request id
     * @param expirationTime The expiration time
     * @param pollingInterval The polling interval
     * @return The back channel authentication session
     */
    public static BackChannelSession of(String authReqId, Duration expirationTime, Duration pollingInterval) {
        // All three values are rejected if null, so every getter of a built session returns a
        // value.
        Reject.ifNull(authReqId, expirationTime, pollingInterval);
        return new BackChannelSession(authReqId, expirationTime, pollingInterval);
    }
}
