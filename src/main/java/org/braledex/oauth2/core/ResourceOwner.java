package org.braledex.oauth2.core;

import com.sun.identity.idm.AMIdentity;

/**
 * A resource owner who authenticated.
 */
public class ResourceOwner {

    private final String id;
    private final long authTime;

    /**
     * Creates a resource owner.
     *
     * @param id The resource owner's id.
     * @param identity The resource owner's identity, or null.
     * @param authTime The time the resource owner authenticated, in epoch milliseconds.
     * @param authLevel The level the resource owner authenticated at, or null.
     */
    public ResourceOwner(String id, AMIdentity identity, long authTime, Integer authLevel) {
        this.id = id;
        this.authTime = authTime;
    }

    /** Gets the resource owner's id. */
    public String getId() {
        return id;
    }

    /** Gets the time the resource owner authenticated, in epoch milliseconds. */
    public long getAuthTime() {
        return authTime;
    }
}
