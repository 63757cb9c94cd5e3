// Stand-in for the maker's secrets library: the raw java.security.Key format.
package org.braledex.secrets.keys;

import java.security.Key;
import java.util.function.Function;

/** Exports the key itself. */
public final class KeyFormatRaw implements KeyFormat<Key> {

    /** The format. */
    public static final KeyFormatRaw INSTANCE = new KeyFormatRaw();

    private KeyFormatRaw() {
    }

    @Override
    public Key export(CryptoKey key) {
        return key.reveal(Function.identity());
    }
}
