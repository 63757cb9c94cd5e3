// Stand-in for the platform's core token store adapter interface.
package org.braledex.am.cts.adapters;

import org.braledex.am.cts.api.tokens.Token;

/**
 * Converts between an object and a stored token.
 *
 * @param <T> the object type
 */
public interface TokenAdapter<T> {

    /**
     * Converts the object to a token.
     */
    Token toToken(T object);

    /**
     * Converts a token back to the object.
     */
    T fromToken(Token token);
}
