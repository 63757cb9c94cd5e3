package org.braledex.oauth2.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A token that can be introspected: it names its client, resource owner, realm, scope and expiry.
 */
public interface IntrospectableToken extends Token {

    /** Gets the expiry time, in epoch milliseconds. */
    long getExpiryTime();

    /** Whether the token has expired. */
    boolean isExpired();

    /** Gets the realm the token was issued in. */
    String getRealm();

    /** Gets the id of the client the token was issued to. */
    String getClientId();

    /** Gets the id of the resource owner. */
    String getResourceOwnerId();

    /** Gets the token's scope. */
    Set<String> getScope();

    /** Gets the time the resource owner authenticated, in epoch seconds. */
    long getAuthTimeSeconds();

    /** Gets the level the resource owner authenticated at, or null. */
    Integer getAuthLevel();

    /** Gets the grant type the token was issued for. */
    String getGrantType();

    /** Gets the resource owner, without an identity. */
    default ResourceOwner getResourceOwner() {
        return new ResourceOwner(getResourceOwnerId(), null, TimeUnit.SECONDS.toMillis(getAuthTimeSeconds()),
                getAuthLevel());
    }

    /** Gets a new, mutable map of the fields set on the token beyond its own. */
    default Map<String, Object> getCustomFields() {
        return new HashMap<>();
    }
}
