// Stand-in for the maker's utility library: unpadded base64url over java.util.Base64.
package org.braledex.util.encode;

import java.util.Base64;

/** Unpadded base64url encoding. */
public final class Base64url {

    private Base64url() {
    }

    /** Encodes bytes without padding. */
    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Decodes text, or returns null when it is not base64url. */
    public static byte[] decode(String text) {
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
