// Stand-in for the maker's secrets library: finds secrets for purposes in stores.
package org.braledex.secrets;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Answers a purpose from the store set for its label, else from the default stores in turn; the purpose
 * set with the store adds its constraints.
 */
public class SecretsProvider {

    private final Map<String, Map.Entry<SecretStore<?>, Purpose<?>>> activeStores = new ConcurrentHashMap<>();
    private final List<SecretStore<?>> defaultStores = new ArrayList<>();

    /** Creates a provider without stores. */
    public SecretsProvider() {
    }

    /** Creates a provider without stores; the clock is not needed by this stand-in's keys, which do not expire. */
    public SecretsProvider(Clock clock) {
    }

    /** Sets the stores asked for purposes that have no store of their own. */
    public SecretsProvider setDefaultStores(SecretStore<?>... stores) {
        defaultStores.clear();
        defaultStores.addAll(Arrays.asList(stores));
        return this;
    }

    /** Sets the store of the purpose's label. */
    public SecretsProvider setActiveStore(SecretStore<?> store, Purpose<?> purpose) {
        activeStores.put(purpose.getLabel(), Map.entry(store, purpose));
        return this;
    }

    /** Returns the active secret of the purpose, or fails with NoSuchSecretException. */
    public <T extends Secret> Promise<T, NoSuchSecretException> getActiveSecret(Purpose<T> purpose) {
        return valid(purpose).findFirst().map(Promise::<T, NoSuchSecretException>newResultPromise)
                .orElseGet(() -> Promise.newExceptionPromise(
                        new NoSuchSecretException("No secret for purpose " + purpose.getLabel())));
    }

    /** Returns the valid secrets of the purpose, the active one first. */
    public <T extends Secret> Promise<Stream<T>, NeverThrowsException> getValidSecrets(Purpose<T> purpose) {
        return Promise.newResultPromise(valid(purpose).collect(Collectors.toList()).stream());
    }

    @SuppressWarnings("unchecked")
    private <T extends Secret> Stream<T> valid(Purpose<T> purpose) {
        Map.Entry<SecretStore<?>, Purpose<?>> active = activeStores.get(purpose.getLabel());
        List<SecretStore<?>> stores = active == null ? defaultStores : List.of(active.getKey());
        for (SecretStore<?> store : stores) {
            List<T> secrets = ((SecretStore<Secret>) store).getValid(purpose)
                    .filter(secret -> purpose.accepts(secret) && (active == null || active.getValue().accepts(secret)))
                    .collect(Collectors.toList());
            if (!secrets.isEmpty()) {
                return secrets.stream();
            }
        }
        return Stream.empty();
    }
}
