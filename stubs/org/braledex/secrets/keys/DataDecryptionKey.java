// Stand-in for the maker's secrets library: a key that decrypts data.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.PublicKey;
import java.util.EnumSet;

/** A key that decrypts data. */
public final class DataDecryptionKey extends CryptoKey {

    /** Creates the key; the public key and the algorithm may be null. */
    DataDecryptionKey(String stableId, Key key, PublicKey publicKey, String algorithm) {
        super(stableId, key, publicKey, algorithm, EnumSet.of(KeyUsage.DECRYPT));
    }
}
