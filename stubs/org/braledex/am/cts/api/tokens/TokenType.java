// Stand-in for the platform's core token store token types.
package org.braledex.am.cts.api.tokens;

/**
 * The kinds of stored tokens.
 */
public enum TokenType {
    OAUTH,
    OAUTH_STATELESS,
    OAUTH2_STATELESS_GRANT,
    OAUTH2_GRANT_SET,
    OAUTH_BLACKLIST,
    BACK_CHANNEL_AUTHENTICATION_STATE,
    REQUEST_URI_OBJECT
}
