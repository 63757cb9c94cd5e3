// Stand-in for the maker's secrets library: a condition a secret must meet for a purpose.
package org.braledex.secrets;

import java.security.Key;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.SecretKey;

import org.braledex.secrets.keys.CryptoKey;

/** A test on secrets. */
public interface SecretConstraint {

    /** Returns whether the secret meets the constraint. */
    boolean isSatisfiedBy(Secret secret);

    /**
     * Accepts keys that name this JWA algorithm, or name none and whose type fits the algorithm's family
     * (RSA, EC or secret); for a family this stand-in does not know, any key that names none.
     */
    static SecretConstraint allowedAlgorithm(String algorithm) {
        return secret -> !(secret instanceof CryptoKey) || ((CryptoKey) secret).getAlgorithm()
                .map(algorithm::equals).orElseGet(() -> ((CryptoKey) secret).reveal(key -> fits(key, algorithm)));
    }

    private static boolean fits(Key key, String algorithm) {
        if (algorithm.startsWith("RS") || algorithm.startsWith("PS")) {
            return key instanceof RSAKey;
        } else if (algorithm.startsWith("ES") || algorithm.startsWith("ECDH")) {
            return key instanceof ECKey;
        } else if (algorithm.startsWith("HS") || algorithm.startsWith("A") || "dir".equals(algorithm)) {
            return key instanceof SecretKey;
        }
        return true;
    }
}
