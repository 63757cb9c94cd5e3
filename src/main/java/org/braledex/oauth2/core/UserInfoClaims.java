package org.braledex.oauth2.core;

import java.util.Map;

/**
 * The claims read about a user for a client.
 */
public class UserInfoClaims {

    private final Map<String, Object> values;

    /**
     * Creates the claims.
     *
     * @param values The claims' values, by claim name.
     * @param compositeScopes The claims each scope gave, by scope.
     */
    public UserInfoClaims(Map<String, Object> values, Map<String, ?> compositeScopes) {
        this.values = values;
    }

    /** Gets the claims' values, by claim name. */
    public Map<String, Object> getValues() {
        return values;
    }
}
