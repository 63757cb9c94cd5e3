package org.braledex.openam.oauth2.token.stateless;

import org.braledex.openam.blacklist.Blacklistable;

/**
 * A token or grant id on the blacklist, kept there until the given expiry time.
 */
public class BlacklistItem implements Blacklistable {

    private final String id;
    private final long expiryTime;

    /**
     * Constructs an item to blacklist.
     *
     * @param id The token or grant id.
     * @param expiryTime When the item may leave the blacklist, in epoch milliseconds.
     */
    public BlacklistItem(String id, long expiryTime) {
        this.id = id;
        this.expiryTime = expiryTime;
    }

    /**
     * Constructs an item to look up on the blacklist.
     *
     * @param id The token or grant id.
     */
    public BlacklistItem(String id) {
        this(id, 0L);
    }

    @Override
    public String getStableId() {
        return id;
    }

    @Override
    public long getBlacklistExpiryTime() {
        return expiryTime;
    }
}
