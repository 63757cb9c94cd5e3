// Stand-in for the maker's secrets library: a condition a secret must meet for a purpose.
package org.braledex.secrets;

import org.braledex.secrets.keys.CryptoKey;

/** A test on secrets. */
public interface SecretConstraint {

    /** Returns whether the secret meets the constraint. */
    boolean isSatisfiedBy(Secret secret);

    /** Accepts keys that name no algorithm or name this JWA algorithm. */
    static SecretConstraint allowedAlgorithm(String algorithm) {
        return secret -> !(secret instanceof CryptoKey)
                || ((CryptoKey) secret).getAlgorithm().map(algorithm::equals).orElse(true);
    }
}
