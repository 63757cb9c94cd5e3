// Stand-in for the platform's core token store token factory.
package org.braledex.am.cts.api.tokens;

import org.braledex.am.cts.api.ETag;

/**
 * Creates tokens.
 */
public class TokenFactory {

    /**
     * Creates an empty token.
     */
    public Token create(String tokenId, TokenType type) {
        return new Token(tokenId, type);
    }

    /**
     * Copies a token with the given ETag.
     */
    public Token create(Token token, ETag etag) {
        return new Token(token, etag);
    }
}
