package org.braledex.openam.oauth2.secrets;

import java.util.stream.Stream;

import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;

/**
 * A secret store that answers one virtual purpose with the secrets of a real purpose from another store, and
 * passes every other purpose on unchanged.
 */
public class MappedPurposeDelegatingSecretStore implements SecretStore<CryptoKey> {

    private final SecretStore<CryptoKey> delegate;
    private final Purpose<? extends CryptoKey> virtualPurpose;
    private final Purpose<? extends CryptoKey> realPurpose;

    /**
     * Creates a store that asks the delegate for the real purpose when the virtual one is asked for.
     */
    public MappedPurposeDelegatingSecretStore(SecretStore<CryptoKey> delegate,
            Purpose<? extends CryptoKey> virtualPurpose, Purpose<? extends CryptoKey> realPurpose) {
        this.delegate = delegate;
        this.virtualPurpose = virtualPurpose;
        this.realPurpose = realPurpose;
    }

    @Override
    public <S extends CryptoKey> Stream<S> getValid(Purpose<S> purpose) {
        if (!purpose.getLabel().equals(virtualPurpose.getLabel())) {
            return delegate.getValid(purpose);
        }
        return delegate.getValid(realPurpose).filter(purpose.getSecretType()::isInstance)
                .map(purpose.getSecretType()::cast);
    }
}
