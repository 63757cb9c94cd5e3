package org.braledex.openam.oauth2;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes notifications of revoked grants and tokens on the OAuth2 notification topics.
 */
@Singleton
public class OAuth2NotificationPublisher {

    private final Logger logger = LoggerFactory.getLogger("notifications.oauth2");

    /**
     * Tells subscribers that a grant was revoked.
     *
     * @param grantId The id of the revoked grant.
     */
    public void sendGrantRevokedNotification(String grantId) {
        logger.info("grant revoked: {}", grantId);
    }

    /**
     * Tells subscribers that an access token was revoked.
     *
     * @param auditTrackingId The audit tracking id of the revoked token.
     */
    public void sendAccessTokenRevokedNotification(String auditTrackingId) {
        logger.info("access token revoked: {}", auditTrackingId);
    }
}
