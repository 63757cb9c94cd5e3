// Stand-in for the platform's secrets service: the provider of a realm's secrets, or of several providers in turn.
package org.braledex.openam.secrets;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Asks a provider for secrets and, when it has none for a purpose, the facade behind it. */
public final class SecretsProviderFacade {

    private final SecretsProvider provider;
    private final SecretsProviderFacade fallback;

    private SecretsProviderFacade(SecretsProvider provider, SecretsProviderFacade fallback) {
        this.provider = provider;
        this.fallback = fallback;
    }

    /** Returns a facade over one provider. */
    public static SecretsProviderFacade singleton(SecretsProvider provider) {
        return new SecretsProviderFacade(provider, null);
    }

    /** Returns a facade that asks the provider first, then the facade. */
    public static SecretsProviderFacade singleton(SecretsProviderFacade fallback, SecretsProvider provider) {
        return new SecretsProviderFacade(provider, fallback);
    }

    /** Returns the active secret of the purpose, or fails with NoSuchSecretException. */
    public <T extends Secret> Promise<T, NoSuchSecretException> getActiveSecret(Purpose<T> purpose) {
        Promise<T, NoSuchSecretException> active = provider.getActiveSecret(purpose);
        if (fallback != null) {
            try {
                active.getOrThrowIfInterrupted();
            } catch (NoSuchSecretException e) {
                return fallback.getActiveSecret(purpose);
            }
        }
        return active;
    }

    /** Returns the valid secrets of the purpose, the active one first. */
    public <T extends Secret> Promise<Stream<T>, NeverThrowsException> getValidSecrets(Purpose<T> purpose) {
        List<T> secrets = provider.getValidSecrets(purpose).getOrThrowIfInterrupted().collect(Collectors.toList());
        return secrets.isEmpty() && fallback != null ? fallback.getValidSecrets(purpose)
                : Promise.newResultPromise(secrets.stream());
    }

    /**
     * Returns the TLS client key manager of the purpose: it presents the purpose's active key with its
     * certificate, or no client certificate when the purpose has no key with a certificate.
     */
    public KeyManager getKeyManager(Purpose<SigningKey> purpose) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            Optional<SigningKey> key = getValidSecrets(purpose).getOrThrowIfInterrupted().findFirst();
            if (key.isPresent() && key.get().getCertificate().isPresent()) {
                keyStore.setKeyEntry(purpose.getLabel(), key.get().reveal(raw -> raw), new char[0],
                        new Certificate[] {key.get().getCertificate().get()});
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, new char[0]);
            return factory.getKeyManagers()[0];
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot create a key manager for " + purpose.getLabel(), e);
        }
    }
}
