// Stand-in for the maker's secrets library: what a key may do.
package org.braledex.secrets.keys;

/** An operation a key is for. */
public enum KeyUsage {
    /** Sign. */
    SIGN,
    /** Verify signatures. */
    VERIFY,
    /** Encrypt. */
    ENCRYPT,
    /** Decrypt. */
    DECRYPT
}
