package org.braledex.oauth2.core;

/**
 * A grant with the time its last token expires.
 */
public class GrantWithExpiry {

    /** The grant. */
    public final Grant grant;
    /** The expiry time, in epoch milliseconds; -1 when the grant never expires. */
    public final long expiryTime;

    /** Creates a grant with its expiry time. */
    public GrantWithExpiry(Grant grant, long expiryTime) {
        this.grant = grant;
        this.expiryTime = expiryTime;
    }
}
