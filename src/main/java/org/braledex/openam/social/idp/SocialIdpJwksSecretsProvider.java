/*
 * Builds a secrets provider that resolves the relying party's JWT encryption keys from a
 * provider's published JWK set. getSecretProvider returns a provider only when a jwks_uri and a
 * usable encryption algorithm are both configured. It reuses the JWKS store already registered for
 * that URI, or registers a new one. It then binds a fresh SecretsProvider to that store under the
 * relying-party JWT encryption purpose, limited to the one algorithm. Fetch, interruption and URL
 * failures are logged and yield an empty Optional.
 */
package org.braledex.openam.social.idp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwk.store.JwksStore;
import org.braledex.json.jose.jwk.store.JwksStoreService;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.jwkset.JwkSetSecretStore;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a SecretsProvider from the jwks_uri if present in the OAuthClientConfig.
 */
public class SocialIdpJwksSecretsProvider {

    private static final Logger logger = LoggerFactory.getLogger(SocialIdpJwksSecretsProvider.class);
    private final JwksStoreService jwksStoreService;
    private final SecretsProviderFactory secretsProviderFactory;

    /**
     * Creates an instance with the provided {@link JwksStoreService}.
     *
     * @param jwksStoreService
     *            The {@link JwksStoreService} instance.
     * @param secretsProviderFactory
     *            A factory for creating a secrets provider.
     */
    @Inject
    public SocialIdpJwksSecretsProvider(JwksStoreService jwksStoreService,
            SecretsProviderFactory secretsProviderFactory) {
        this.jwksStoreService = Objects.requireNonNull(jwksStoreService, "JwksStoreService");
        this.secretsProviderFactory = secretsProviderFactory;
    }

    /**
     * Creates a SecretsProvider from the {@link OAuth2ClientConfig#jwksUriEndpoint()} if it's present.
     *
     * @param oAuth2ClientConfig The configuration.
     * @return The SecretsProvider if available.
     */
    public Optional<SecretsProvider> getSecretProvider(OAuth2ClientConfig oAuth2ClientConfig) {
        final String jwksUri = oAuth2ClientConfig.jwksUriEndpoint();
        // These timeouts apply only when a store is configured here; a store already registered
        // for the URI keeps the settings it was created with, although these values still appear
        // in the debug log.
        final Duration jwksCacheTimeout = Duration.duration(1, TimeUnit.HOURS);
        final Duration jwksCacheMissTimeout = Duration.duration(10, TimeUnit.SECONDS);
        // An empty name from the helper means encryption is off, and that disables the whole
        // provider.
        final String jweAlgorithmName = getJweAlgorithmName(oAuth2ClientConfig.jwtEncryptionAlgorithm());

        if (StringUtils.isNotBlank(jwksUri) && StringUtils.isNotBlank(jweAlgorithmName)) {
            // Stores are looked up by the exact URI string, so two spellings of the same address
            // get separate stores.
            JwksStore jwksStore = jwksStoreService.getJwksStore(jwksUri);
            if (jwksStore == null) {
                try {
                    // getOrThrow blocks until the asynchronous configuration finishes; new URL
                    // throws MalformedURLException for an unparseable URI.
                    jwksStore = jwksStoreService.configureJwksStoreAsync(jwksUri, jwksCacheTimeout,
                        jwksCacheMissTimeout, new URL(jwksUri), Time.getClock()).getOrThrow();
                } catch (FailedToLoadJWKException | MalformedURLException | InterruptedException e) {
                    logger.error("Unable to fetch JWKs from URI : {}", jwksUri, e);
                    // Callers see the same empty result as when nothing is configured.
                    return Optional.empty();
                }
            }
            // Reached with a non-null store only; if configuration yields null, the method falls
            // through to the empty result.
            if (jwksStore != null) {
                logger.debug("Adding jwks_uri store for uri: {}, cacheTimeout={}, cacheMissTimeout={}",
                    jwksUri, jwksCacheTimeout, jwksCacheMissTimeout);

                SecretsProvider secretsProvider = secretsProviderFactory.create();
                // The constraint restricts keys from this store to the configured JWE algorithm
                // for the encryption purpose.
                secretsProvider.setActiveStore(new JwkSetSecretStore(jwksStore),
                        OAuth2Constants.ClientPurpose.AM_RELYING_PARTY_JWT_ENCRYPTION.withConstraints(
                                SecretConstraint.allowedAlgorithm(jweAlgorithmName)));
                return Optional.of(secretsProvider);
            }
        }
        return Optional.empty();
    }

    private String getJweAlgorithmName(String encryptionAlgorithm) {
        // A blank value and "none" in any letter case both map to the empty string, which turns
        // off the provider.
        if (StringUtils.isBlank(encryptionAlgorithm) || "none".equalsIgnoreCase(encryptionAlgorithm)) {
            return "";
        }
        return JweAlgorithm.parseAlgorithm(encryptionAlgorithm).getJwaAlgorithmName();
    }
}
