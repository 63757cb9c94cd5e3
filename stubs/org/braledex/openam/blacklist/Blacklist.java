// Stand-in for the platform's blacklist: entries kept in the core token store until they expire.
package org.braledex.openam.blacklist;

import javax.inject.Inject;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.openam.utils.Time;

/**
 * A blacklist of entries.
 *
 * @param <T> the entry type
 */
public class Blacklist<T extends Blacklistable> {

    private static final String PREFIX = "blacklist.";

    private final CTSPersistentStore cts;

    /**
     * Creates a blacklist over the core token store.
     */
    @Inject
    public Blacklist(CTSPersistentStore cts) {
        this.cts = cts;
    }

    /**
     * Blacklists an entry until its expiry time.
     */
    public void blacklist(T entry) throws BlacklistException {
        Token token = new Token(PREFIX + entry.getStableId(), TokenType.OAUTH_BLACKLIST);
        token.setExpiryTimestamp(Time.getCalendarInstance());
        token.getExpiryTimestamp().setTimeInMillis(entry.getBlacklistExpiryTime());
        try {
            cts.upsert(token);
        } catch (CoreTokenException e) {
            throw new BlacklistException("Failed to blacklist " + entry.getStableId(), e);
        }
    }

    /**
     * Whether the entry is blacklisted and not yet expired.
     */
    public boolean isBlacklisted(T entry) throws BlacklistException {
        try {
            return cts.read(PREFIX + entry.getStableId()) != null;
        } catch (CoreTokenException e) {
            throw new BlacklistException("Failed to read the blacklist", e);
        }
    }
}
