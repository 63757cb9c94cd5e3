package org.braledex.oauth2.core;

import org.braledex.json.JsonValue;

/**
 * An OAuth2 refresh token.
 */
public interface RefreshToken extends IntrospectableToken {

    /** Gets the grant the token belongs to. */
    Grant getGrant();

    /** Gets the requested claims, as JSON text, or null. */
    String getClaims();

    /** Gets the authentication context class reference, or null. */
    String getAuthenticationContextClassReference();

    /** Gets the token type, such as "Bearer". */
    String getTokenType();

    /** Gets the auth modules the resource owner authenticated with, or null. */
    String getAuthModules();

    /** Gets the id of the OpenID Connect session the token is tied to, or null. */
    String getOps();

    /** Gets the session id the token is tied to, or null. */
    String getSid();

    /** Sets a field on the token. */
    void setField(String name, Object value);

    /** Gets the act claim; JSON null when unset. */
    JsonValue getAct();

    /** Sets the act claim. */
    void setAct(JsonValue act);

    /** Gets the may_act claim; JSON null when unset. */
    JsonValue getMayAct();

    /** Sets the may_act claim. */
    void setMayAct(JsonValue mayAct);
}
