package org.braledex.openam.oauth2.ciba;

import org.braledex.json.JsonValue;

/**
 * Models successful back channel authentication.
 */
public final class BackChannelResponse {

    /**
     * The level is boxed because the service reads it from a request attribute, so it may be null.
     */
    private final String principalUid;
    private final Integer authLevel;
    private final JsonValue state;

    private BackChannelResponse(String principalUid, Integer authLevel, JsonValue state) {
        this.principalUid = principalUid;
        this.authLevel = authLevel;
        this.state = state;
    }

    /**
     * Get the Uid of the principal that has authenticated.
     *
     * @return The principal Uid
     */
    public String getPrincipalUid() {
        return principalUid;
    }

    /**
     * Get the level at which the user has authenticated.
     *
     * @return The authentication level
     */
    public Integer getAuthLevel() {
        return authLevel;
    }

    /**
     * Get the state associated to the back channel authentication session.
     *
     * @return The state
     */
    public JsonValue getState() {
        return state;
    }

    /**
     * Factory method to create the back channel authentication response.
     *
     * @param principalUid The uid of the authenticated principal
     * @param authLevel The authentication level
     * @param state The back channel session state
     * @return The back channel authentication response
     */
    public static BackChannelResponse of(String principalUid, Integer authLevel, JsonValue state) {
        // Unlike BackChannelSession.of, no argument is checked for null here.
        return new BackChannelResponse(principalUid, authLevel, state);
    }
}
