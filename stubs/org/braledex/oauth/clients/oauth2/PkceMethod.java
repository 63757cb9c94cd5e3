// Stand-in for the maker's social OAuth client library: how a PKCE code challenge is made (RFC 7636).
package org.braledex.oauth.clients.oauth2;

/** The PKCE code-challenge method. */
public enum PkceMethod {
    /** No PKCE. */
    NONE,
    /** The verifier itself. */
    PLAIN,
    /** The base64url SHA-256 hash of the verifier. */
    S256
}
