// Stand-in for the platform's secrets service: a secret store that asks a secrets provider.
package org.braledex.openam.secrets;

import java.util.stream.Stream;

import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;

/** Gives the provider's valid secrets of the type. */
public class SecretsProviderWrapperStore<T extends Secret> implements SecretStore<T> {

    private final SecretsProviderFacade provider;
    private final Class<T> type;

    /** Creates a store over the provider, giving secrets of the type. */
    public SecretsProviderWrapperStore(SecretsProviderFacade provider, Class<T> type) {
        this.provider = provider;
        this.type = type;
    }

    @Override
    public <S extends T> Stream<S> getValid(Purpose<S> purpose) {
        return provider.getValidSecrets(purpose).getOrThrowIfInterrupted().filter(type::isInstance);
    }
}
