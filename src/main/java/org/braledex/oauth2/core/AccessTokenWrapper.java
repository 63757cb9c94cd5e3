package org.braledex.oauth2.core;

import java.util.Map;

/**
 * The token a grant type issued and the response that hands it to the client.
 */
public class AccessTokenWrapper {

    /** The token issued. */
    public final AccessToken token;
    /** The response body. */
    public final Map<String, Object> response;

    /** Wraps a token and its response. */
    public AccessTokenWrapper(AccessToken token, Map<String, Object> response) {
        this.token = token;
        this.response = response;
    }
}
