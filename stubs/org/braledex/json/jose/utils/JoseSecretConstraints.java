// Stand-in for the maker's JOSE library: secret constraints for JOSE algorithms.
package org.braledex.json.jose.utils;

import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.SecretKey;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.keys.CryptoKey;

/** Constraints that keep keys to the algorithms they can serve. */
public final class JoseSecretConstraints {

    private JoseSecretConstraints() {
    }

    /** Accepts keys whose material fits the algorithm's family and that name no other algorithm. */
    public static SecretConstraint allowedAlgorithm(JwsAlgorithm algorithm) {
        return secret -> secret instanceof CryptoKey
                && SecretConstraint.allowedAlgorithm(algorithm.getJwaAlgorithmName()).isSatisfiedBy(secret)
                && ((CryptoKey) secret).reveal(key -> {
                    switch (algorithm.getAlgorithmType()) {
                    case HMAC:
                        return key instanceof SecretKey;
                    case RSA:
                        return key instanceof RSAKey;
                    case ECDSA:
                        return key instanceof ECKey;
                    default:
                        return false;
                    }
                });
    }
}
