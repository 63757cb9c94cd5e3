// Stand-in for the maker's utility library: standard Base64 over java.util.Base64.
package org.braledex.util.encode;

/** Standard Base64 encoding. */
public final class Base64 {

    private Base64() {
    }

    /** Encodes bytes. */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Decodes text, or returns null when it is not Base64. */
    public static byte[] decode(String text) {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
