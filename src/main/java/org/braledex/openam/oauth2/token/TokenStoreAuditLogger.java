package org.braledex.openam.oauth2.token;

import javax.inject.Inject;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.openam.oauth2.OAuth2AuditLogger;

/**
 * Audits the token store's writes, naming each token by its audit tracking id.
 */
public class TokenStoreAuditLogger {

    private final OAuth2AuditLogger auditLogger;

    @Inject
    public TokenStoreAuditLogger(OAuth2AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    /** Audits a stored authorization code. */
    public void createdAuthorizationCode(AuthorizationCode code) {
        access("CREATED_AUTHORIZATION_CODE", code.getAuditTrackingId());
    }

    /** Audits an authorization code that could not be stored. */
    public void failedToCreateAuthorizationCode(AuthorizationCode code) {
        error("FAILED_CREATE_AUTHORIZATION_CODE", code.getAuditTrackingId());
    }

    /** Audits an updated authorization code. */
    public void updatedAuthorizationCode(AuthorizationCode code) {
        access("UPDATED_AUTHORIZATION_CODE", code.getAuditTrackingId());
    }

    /** Audits an authorization code that could not be updated. */
    public void failedToUpdateAuthorizationCode(AuthorizationCode code) {
        error("FAILED_UPDATE_AUTHORIZATION_CODE", code.getAuditTrackingId());
    }

    /** Audits a stored access token. */
    public void createdAccessToken(AccessToken token) {
        access("CREATED_TOKEN", token.getAuditTrackingId());
    }

    /** Audits an access token that could not be stored. */
    public void failedToCreateAccessToken(AccessToken token) {
        error("FAILED_CREATE_TOKEN", token.getAuditTrackingId());
    }

    /** Audits a stored refresh token. */
    public void createdRefreshToken(RefreshToken token) {
        access("CREATED_REFRESH_TOKEN", token.getAuditTrackingId());
    }

    /** Audits a refresh token that could not be stored. */
    public void failedToCreateRefreshToken(RefreshToken token) {
        error("FAILED_CREATE_REFRESH_TOKEN", token.getAuditTrackingId());
    }

    private void access(String messageId, String auditTrackingId) {
        if (auditLogger.isAuditLogEnabled()) {
            auditLogger.logAccessMessage(messageId, new String[] {messageId, auditTrackingId}, null);
        }
    }

    private void error(String messageId, String auditTrackingId) {
        if (auditLogger.isAuditLogEnabled()) {
            auditLogger.logErrorMessage(messageId, new String[] {messageId, auditTrackingId}, null);
        }
    }
}
