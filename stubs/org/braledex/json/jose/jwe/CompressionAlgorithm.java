// Stand-in for the maker's JOSE library: JWT payload compression.
package org.braledex.json.jose.jwe;

/** The "zip" header values. */
public enum CompressionAlgorithm {
    /** DEFLATE (RFC 1951). */
    DEF,
    /** No compression. */
    NONE
}
