/*
 * Supplies a secret store that never yields a key: its one shared instance answers every purpose
 * with an empty stream.
 */
package org.braledex.openam.oauth2.secrets;

import java.util.stream.Stream;

import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;

/**
 * A secret store that holds no secrets.
 */
public final class EmptySecretStore implements SecretStore<CryptoKey> {

    /**
     * The single instance.
     */
    public static final EmptySecretStore INSTANCE = new EmptySecretStore();

    /**
     * The private constructor keeps INSTANCE the only object.
     */
    private EmptySecretStore() {
    }

    @Override
    public <S extends CryptoKey> Stream<S> getValid(Purpose<S> purpose) {
        return Stream.empty();
    }
}
