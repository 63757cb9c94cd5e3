package org.braledex.openam.oauth2.token.stateless;

import java.util.Set;

/**
 * A token whose state is held in a JWT.
 */
public interface StatelessToken {

    /**
     * @return The resource owner's id.
     */
    String getResourceOwnerId();

    /**
     * @return The id of the token's grant.
     */
    String getAuthGrantId();

    /**
     * @return The client id.
     */
    String getClientId();

    /**
     * @return The scope.
     */
    Set<String> getScope();

    /**
     * @return The realm path.
     */
    String getRealm();

    /**
     * @return The token name, access_token or refresh_token.
     */
    String getTokenName();

    /**
     * @return The token type.
     */
    String getTokenType();

    /**
     * @return The JWT id (jti).
     */
    String getJwtId();

    /**
     * @return The expiry time in epoch milliseconds.
     */
    long getExpiryTime();

    /**
     * @return The audit tracking id.
     */
    String getAuditTrackingId();
}
