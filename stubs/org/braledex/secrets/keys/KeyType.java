// Stand-in for the maker's secrets library: the kinds of key material.
package org.braledex.secrets.keys;

/** Whether a key is secret (symmetric), public or private. */
public enum KeyType {
    /** A symmetric key. */
    SECRET,
    /** The public half of a key pair. */
    PUBLIC,
    /** The private half of a key pair. */
    PRIVATE
}
