package org.braledex.oauth2.core;

import java.util.Set;

/**
 * The registration of an OAuth2 client.
 */
public interface ClientRegistration {

    /** Gets the client's id. */
    String getClientId();

    /** Gets the scopes the client is given when it asks for none. */
    Set<String> getDefaultScopes();

    /** Gets the auth level of the tokens the client gets by token exchange. */
    int getTokenExchangeAuthLevel();
}
