// Stand-in for the maker's secrets library: a key that encrypts data.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.PublicKey;
import java.util.EnumSet;

/** A key that encrypts data. */
public final class DataEncryptionKey extends CryptoKey {

    /** Creates the key; the public key and the algorithm may be null. */
    DataEncryptionKey(String stableId, Key key, PublicKey publicKey, String algorithm) {
        super(stableId, key, publicKey, algorithm, EnumSet.of(KeyUsage.ENCRYPT));
    }
}
