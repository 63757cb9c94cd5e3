// Stand-in for the maker's JOSE library: the registry of jwks_uri stores, by id.
package org.braledex.json.jose.jwk.store;

import java.net.URL;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.openam.utils.Time;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;

/** Creates, keeps and drops JWKS stores. */
@Singleton
public class JwksStoreService {

    /** The default time a loaded JWK set is kept. */
    public static final Duration JWKS_STORE_DEFAULT_CACHE_TIMEOUT_MS = Duration.duration(1, TimeUnit.HOURS);
    /** The default time a failed key look-up waits before the set is fetched again. */
    public static final Duration JWKS_STORE_DEFAULT_CACHE_MISS_CACHE_TIME_MS = Duration.duration(1, TimeUnit.MINUTES);

    private final Map<String, JwksStore> stores = new ConcurrentHashMap<>();

    /** Returns the store with the id, or null. */
    public JwksStore getJwksStore(String id) {
        return stores.get(id);
    }

    /** Loads the JWK set of the URL and keeps its store under the id. */
    public JwksStore configureJwksStore(String id, Duration cacheTimeout, Duration cacheMissCacheTime, URL jwkUrl)
            throws FailedToLoadJWKException {
        return configure(id, cacheTimeout, cacheMissCacheTime, jwkUrl, Time.getClock());
    }

    /** As configureJwksStore, with the clock that stamps loads, as a promise. */
    public Promise<JwksStore, FailedToLoadJWKException> configureJwksStoreAsync(String id, Duration cacheTimeout,
            Duration cacheMissCacheTime, URL jwkUrl, Clock clock) {
        try {
            return Promise.newResultPromise(configure(id, cacheTimeout, cacheMissCacheTime, jwkUrl, clock));
        } catch (FailedToLoadJWKException e) {
            return Promise.newExceptionPromise(e);
        }
    }

    /** Drops the store with the id. */
    public void removeJwksStore(String id) {
        stores.remove(id);
    }

    private JwksStore configure(String id, Duration cacheTimeout, Duration cacheMissCacheTime, URL jwkUrl,
            Clock clock) throws FailedToLoadJWKException {
        JwksStore store = new JwksStore(jwkUrl, cacheTimeout, cacheMissCacheTime, clock);
        stores.put(id, store);
        return store;
    }
}
