package org.braledex.oauth2.core;

/**
 * A grant as stored for stateless tokens: the grant, its expiry and its current refresh token.
 */
public class GrantToken {

    /** The grant. */
    public final Grant grant;
    /** The expiry time, in epoch milliseconds; -1 when the grant never expires. */
    public final long expiryTime;
    /** The id of the grant's current refresh token, or null. */
    public String refreshTokenId;

    /** Creates a grant token. */
    public GrantToken(Grant grant, long expiryTime, String refreshTokenId) {
        this.grant = grant;
        this.expiryTime = expiryTime;
        this.refreshTokenId = refreshTokenId;
    }
}
