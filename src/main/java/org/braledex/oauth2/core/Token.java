package org.braledex.oauth2.core;

import java.util.Map;

import org.braledex.json.JsonValue;

/**
 * A token the OAuth2 provider issues.
 */
public interface Token {

    /** Gets the token's id. */
    String getTokenId();

    /** Gets the token's name, such as "access_token". */
    String getTokenName();

    /** Gets the token as a new, mutable map for the response that issues it. */
    Map<String, Object> toMap();

    /** Gets a new, mutable map of what the token holds, for introspection and logs. */
    Map<String, Object> getTokenInfo();

    /** Gets the token as JSON. */
    JsonValue toJsonValue();

    /** Gets the id that audit records of the token carry. */
    String getAuditTrackingId();
}
