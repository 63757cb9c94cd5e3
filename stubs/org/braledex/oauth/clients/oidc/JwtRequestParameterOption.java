// Stand-in for the maker's social OAuth client library: how a request object is passed (OIDC Core 6).
package org.braledex.oauth.clients.oidc;

/** How the request object is passed to the provider. */
public enum JwtRequestParameterOption {
    /** Not passed. */
    NONE,
    /** By reference, as request_uri. */
    REFERENCE,
    /** By value, as request. */
    VALUE
}
