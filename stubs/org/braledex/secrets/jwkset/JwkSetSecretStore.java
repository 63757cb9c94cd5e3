// Stand-in for the maker's secrets library: a secret store over a JWK set, fixed or from a jwks_uri.
package org.braledex.secrets.jwkset;

import java.security.Key;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwk.store.JwksStore;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.util.Options;

/**
 * Gives the keys of JWKs whose "use" fits the purpose (or is absent); kid is the stable id, alg the algorithm.
 * A jwks_uri store is fetched again when no key fits and the cache-miss time has passed.
 */
public class JwkSetSecretStore implements SecretStore<CryptoKey> {

    private final JWKSet jwkSet;
    private final JwksStore jwksStore;

    /** Creates a store over a fixed JWK set; the options are not needed by this stand-in. */
    public JwkSetSecretStore(JWKSet jwkSet, Options options) {
        this.jwkSet = jwkSet;
        this.jwksStore = null;
    }

    /** Creates a store over the JWK set of a jwks_uri. */
    public JwkSetSecretStore(JwksStore jwksStore) {
        this.jwkSet = null;
        this.jwksStore = jwksStore;
    }

    @Override
    public <S extends CryptoKey> Stream<S> getValid(Purpose<S> purpose) {
        List<S> keys = keys(purpose);
        if (keys.isEmpty() && jwksStore != null && jwksStore.getLastLoadedJwkSet().getSecond()
                .plusMillis(jwksStore.getCacheMissCacheTime().to(TimeUnit.MILLISECONDS)).isBefore(Time.instant())) {
            try {
                jwksStore.reloadJwks();
                keys = keys(purpose);
            } catch (FailedToLoadJWKException e) {
                return Stream.empty();
            }
        }
        return keys.stream();
    }

    private <S extends CryptoKey> List<S> keys(Purpose<S> purpose) {
        boolean encryption = purpose.getSecretType() == DataEncryptionKey.class
                || purpose.getSecretType() == DataDecryptionKey.class;
        JWKSet set = jwksStore == null ? jwkSet : jwksStore.getLastLoadedJwkSet().getFirst();
        return set.getJWKsAsList().stream()
                .filter(jwk -> jwk.getUse() == null || jwk.getUse().equals(encryption ? "enc" : "sig"))
                .map(jwk -> toKey(purpose, jwk))
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
    }

    private static <S extends CryptoKey> Optional<S> toKey(Purpose<S> purpose, JWK jwk) {
        try {
            Key key = jwk.toKey();
            String alg = jwk.getJwaAlgorithm() == null ? null : jwk.getJwaAlgorithm().getJwaAlgorithmName();
            return key instanceof PublicKey ? CryptoKey.of(purpose, jwk.getKeyId(), null, (PublicKey) key, alg)
                    : CryptoKey.of(purpose, jwk.getKeyId(), key, null, alg);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
