// Stand-in for the maker's social OAuth client library: its configuration error.
package org.braledex.oauth;

/** A social OAuth client is configured wrongly. */
public class OAuthConfigException extends OAuthException {

    /** Creates the error with a message. */
    public OAuthConfigException(String message) {
        super(message);
    }
}
