/*
 * Builds one outbound HTTP client handler per realm, whose TLS key managers come from that realm's
 * mTLS client-authentication secret, and keeps it in a Guava loading cache keyed by realm. create
 * delegates to the cache, which calls createInternal only on a miss. As a result each realm's
 * handler is built once and then reused for as long as this factory lives. Proxy use is taken from
 * a system property when the handler is built.
 */
package org.braledex.openam.social.idp;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.sun.identity.shared.configuration.SystemPropertiesManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.net.ssl.KeyManager;

import org.braledex.http.Handler;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.http.CloseableHttpClientHandlerFactory;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.secrets.Secrets;
import org.braledex.util.Options;

/**
 * Creates and Caches {@link Handler}s that use the mTLS client authentication {@link KeyManager} to authenticate an
 * outgoing HTTP request.
 */
public class SecretsBasedHttpClientHandlerFactory implements RealmBasedHttpClientHandlerFactory {
    private final CloseableHttpClientHandlerFactory factory;
    private final Secrets secrets;

    /**
     * The cache has no size limit or expiry, so the handler built on a realm's first use stays
     * until the factory itself is dropped.
     */
    private final LoadingCache<Realm, Handler> cache = CacheBuilder.newBuilder()
        .build(new CacheLoader<Realm, Handler>() {
            @Override
            public Handler load(Realm key) {
                return createInternal(key);
            }
        });

    /**
     * Construct an {@link SecretsBasedHttpClientHandlerFactory}.
     *
     * @param closeableHttpClientHandlerFactory A factory for creating closeable http client handlers.
     * @param secrets A secrets service from which to load key managers for client authentication.
     */
    @Inject
    public SecretsBasedHttpClientHandlerFactory(CloseableHttpClientHandlerFactory closeableHttpClientHandlerFactory,
            Secrets secrets) {
        this.factory = closeableHttpClientHandlerFactory;
        this.secrets = secrets;
    }

    @Override
    public Handler create(Realm realm) {
        try {
            // A null realm fails fast with NullPointerException before reaching the cache, since
            // Guava caches reject null keys.
            return cache.get(Objects.requireNonNull(realm, "Realm must not be null"));
        } catch (ExecutionException ex) {
            throw new IllegalStateException("Unable to construct handler", ex.getCause());
        }
    }

    private Handler createInternal(Realm realm) {
        // The realm's single MTLS_CLIENT_AUTHN key manager is wrapped in a one-element list;
        // List.of rejects null, so a missing key manager fails here with NullPointerException.
        List<KeyManager> keyManagerList = List.of(secrets.getRealmSecrets(realm)
            .getKeyManager(OAuth2Constants.ClientPurpose.MTLS_CLIENT_AUTHN));

        Options extraOptions = Options.defaultOptions();
        extraOptions.set(HttpClientHandler.OPTION_KEY_MANAGERS,
                keyManagerList.toArray(new KeyManager[]{}));
        // The system proxy is used only when this property is true; when it is unset the default
        // is false.
        extraOptions.set(HttpClientHandler.OPTION_PROXY_SYSTEM,
                SystemPropertiesManager.getAsBoolean("org.braledex.openam.httpclienthandler.system.proxy.enabled",
                        false));
        // The delegate factory turns these extra options into a closeable client handler, and that
        // handler is what the cache stores.
        return factory.create(extraOptions);
    }
}
