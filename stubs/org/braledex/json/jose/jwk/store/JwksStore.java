// Stand-in for the maker's JOSE library: a JWK set fetched from a URL over java.net.http, no redirects followed.
package org.braledex.json.jose.jwk.store;

import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.utils.Utils;
import org.braledex.util.Pair;

/** The JWK set last loaded from a jwks_uri, with the time it was loaded. */
public class JwksStore {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();

    private final URL jwkUrl;
    private final org.braledex.util.time.Duration cacheTimeout;
    private final org.braledex.util.time.Duration cacheMissCacheTime;
    private final Clock clock;
    private volatile Pair<JWKSet, Instant> lastLoaded;

    JwksStore(URL jwkUrl, org.braledex.util.time.Duration cacheTimeout,
            org.braledex.util.time.Duration cacheMissCacheTime, Clock clock) throws FailedToLoadJWKException {
        this.jwkUrl = jwkUrl;
        this.cacheTimeout = cacheTimeout;
        this.cacheMissCacheTime = cacheMissCacheTime;
        this.clock = clock;
        reloadJwks();
    }

    /** Returns the last loaded JWK set and when it was loaded, fetching it again once the cache time is over. */
    public Pair<JWKSet, Instant> getLastLoadedJwkSet() {
        if (lastLoaded.getSecond().plusMillis(cacheTimeout.to(TimeUnit.MILLISECONDS)).isBefore(clock.instant())) {
            try {
                reloadJwks();
            } catch (FailedToLoadJWKException e) {
                // The last loaded set stays in use until a fetch succeeds.
            }
        }
        return lastLoaded;
    }

    /** Returns how long a failed key look-up waits before the set may be fetched again. */
    public org.braledex.util.time.Duration getCacheMissCacheTime() {
        return cacheMissCacheTime;
    }

    /** Returns the jwks_uri. */
    public URL getJwkUrl() {
        return jwkUrl;
    }

    /** Fetches the JWK set again. */
    public void reloadJwks() throws FailedToLoadJWKException {
        try {
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(jwkUrl.toURI())
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP status " + response.statusCode());
            }
            JWKSet jwkSet = new JWKSet(new JsonValue(Utils.parseJson(response.body())).get("keys"));
            lastLoaded = Pair.of(jwkSet, clock.instant());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FailedToLoadJWKException("Interrupted while loading " + jwkUrl, e);
        } catch (Exception e) {
            throw new FailedToLoadJWKException("Cannot load the JWK set from " + jwkUrl, e);
        }
    }
}
