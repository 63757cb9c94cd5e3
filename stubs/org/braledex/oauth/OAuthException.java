// Stand-in for the maker's social OAuth client library: its error.
package org.braledex.oauth;

/** A social OAuth client failure. */
public class OAuthException extends Exception {

    /** Creates the error with a message. */
    public OAuthException(String message) {
        super(message);
    }

    /** Creates the error with a message and a cause. */
    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
