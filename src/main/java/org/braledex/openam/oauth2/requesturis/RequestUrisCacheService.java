package org.braledex.openam.oauth2.requesturis;

import com.google.inject.Provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.braledex.http.Handler;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.util.LambdaExceptionUtils;

/**
 * The general purpose service to call to handle the logic of converting a request uri into it's signed JWT containing request parameters.
 *
 *  There is one cache per client, keyed by the lower-cased client_id.
 *
 */
@Singleton
public class RequestUrisCacheService {

    /**
     * Keyed by lower-cased client id, so ids differing only in case share one cache.
     */
    private final Map<String, RequestUrisCache> caches = new ConcurrentHashMap<>();
    private final Provider<OpenIdConnectClientRegistrationStore> clientRegistrationStore;
    private final Handler handler;

    @Inject
    public RequestUrisCacheService(Provider<OpenIdConnectClientRegistrationStore> clientRegistrationStore,
            @Named("CloseableHttpClientHandler") Handler handler) {
        this.clientRegistrationStore = clientRegistrationStore;
        this.handler = handler;
    }

    /**
     * Returns the request uris cache for a given client, creating it if it doesn't exist yet.
     *
     * @param clientId The client_id identifying the client.
     * @param realm The client's realm.
     * @return the RequestUrisCache associated with the given client.
     * @throws NotFoundException If the client cannot be found.
     * @throws InvalidClientException If the client is not valid.
     * @throws ServerException If a problem occurred while getting the client.
     */
    public RequestUrisCache getCache(String clientId, Realm realm) throws NotFoundException, InvalidClientException, ServerException {

        // The client is read on every call, so a missing client throws even when a cache exists.
        // An existing cache keeps the client it was created with.
        final OpenIdConnectClientRegistration client = clientRegistrationStore.get().get(clientId, realm);
        return caches.computeIfAbsent(clientId.toLowerCase(),
                LambdaExceptionUtils.rethrowFunction(key -> new RequestUrisCache(client, handler)));
    }

    void deleteCache(String clientId) {
        // Lower-cased to match the keys created by getCache.
        caches.remove(clientId.toLowerCase());
    }
}
