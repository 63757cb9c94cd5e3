// Stand-in for the maker's social OAuth client library: how the authorization response is returned.
package org.braledex.oauth.clients.oauth2;

/** The authorization response mode. */
public enum ResponseMode {
    /** The response type's default mode. */
    DEFAULT,
    /** An auto-submitted form post. */
    FORM_POST
}
