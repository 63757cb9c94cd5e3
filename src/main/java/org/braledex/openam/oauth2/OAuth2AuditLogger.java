package org.braledex.openam.oauth2;

import com.iplanet.sso.SSOToken;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the OAuth2 provider's access and error audit messages.
 */
public class OAuth2AuditLogger {

    private final Logger access = LoggerFactory.getLogger("amOAuth2.access");
    private final Logger error = LoggerFactory.getLogger("amOAuth2.error");

    /**
     * Whether audit messages are written.
     *
     * @return true when the access log is on.
     */
    public boolean isAuditLogEnabled() {
        return access.isInfoEnabled();
    }

    /**
     * Writes an access message.
     *
     * @param messageId The message id.
     * @param data The message data.
     * @param token The session of the caller, or null.
     */
    public void logAccessMessage(String messageId, String[] data, SSOToken token) {
        access.info("{} {}", messageId, Arrays.toString(data));
    }

    /**
     * Writes an error message.
     *
     * @param messageId The message id.
     * @param data The message data.
     * @param token The session of the caller, or null.
     */
    public void logErrorMessage(String messageId, String[] data, SSOToken token) {
        error.error("{} {}", messageId, Arrays.toString(data));
    }
}
