// Stand-in for the maker's secrets library: a form a key can be exported in.
package org.braledex.secrets.keys;

import org.braledex.secrets.NoSuchSecretException;

/** Exports keys as T. */
public interface KeyFormat<T> {

    /** Returns the key in this format. */
    T export(CryptoKey key) throws NoSuchSecretException;
}
