// Stand-in for the platform's blacklist entry interface.
package org.braledex.openam.blacklist;

/**
 * Something that can be blacklisted until it expires.
 */
public interface Blacklistable {

    /**
     * The id under which the entry is blacklisted.
     */
    String getStableId();

    /**
     * When the entry may leave the blacklist, in epoch milliseconds.
     */
    long getBlacklistExpiryTime();
}
