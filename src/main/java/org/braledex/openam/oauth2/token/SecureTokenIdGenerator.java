package org.braledex.openam.oauth2.token;

import org.braledex.openam.shared.security.ThreadLocalSecureRandom;
import org.braledex.util.encode.Base64url;

/**
 * Generates an opaque representation of a certain number of bytes from a secure random number generator
 */
public class SecureTokenIdGenerator {

    /**
     * 20 bytes give 160 random bits per token id.
     */
    private static final int TOKEN_ID_BYTE_LENGTH = 20;

    /**
     * Generates the opaque token
     *
     * @return the token ID
     */
    public static String generateTokenId() {
        // The random bytes come from a per-thread secure generator and are base64url-encoded, so
        // the id uses URL-safe characters.
        return Base64url.encode(ThreadLocalSecureRandom.nextBytes(TOKEN_ID_BYTE_LENGTH));
    }
}
