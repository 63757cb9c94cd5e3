// Stand-in for the platform's core token store blob helper: the blob as UTF-8 text.
package org.braledex.am.cts.utils.blob;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.braledex.am.cts.api.tokens.Token;

/**
 * Reads and writes a token's blob as text.
 */
public class TokenBlobUtils {

    /**
     * The blob as text, or null if there is none.
     */
    public String getBlobAsString(Token token) {
        return token.getBlob() == null ? null : new String(token.getBlob(), UTF_8);
    }

    /**
     * Sets the blob from text.
     */
    public void setBlobFromString(Token token, String text) {
        token.setBlob(text.getBytes(UTF_8));
    }
}
