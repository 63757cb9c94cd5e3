package org.braledex.openam.oauth2.requesturis;

import com.google.inject.Provider;
import com.sun.identity.idm.AMIdentity;

import java.util.Set;

import javax.inject.Inject;

import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;

/**
 * Keeps the request uris caches in step with the clients' identities: when a client's identity is stored, its cache
 * takes the client's current pre-registered request uris; when the client is deleted, or is no longer a valid
 * client, its cache is dropped.
 */
public class RequestUrisCacheListener {

    private final RequestUrisCacheService cacheService;
    private final Provider<OpenIdConnectClientRegistrationStore> clientRegistrationStore;

    /**
     * Registers the listener for changes to identities.
     */
    @Inject
    public RequestUrisCacheListener(RequestUrisCacheService cacheService,
            Provider<OpenIdConnectClientRegistrationStore> clientRegistrationStore) {
        this.cacheService = cacheService;
        this.clientRegistrationStore = clientRegistrationStore;
        AMIdentity.addListener(this::identityChanged);
    }

    private void identityChanged(AMIdentity identity) {
        String clientId = identity.getName();
        try {
            Realm realm = Realms.of(identity.getRealm());
            Set<String> requestUris = clientRegistrationStore.get().get(clientId, realm).getPreRegisteredRequestUris();
            cacheService.getCache(clientId, realm).setRequestUris(requestUris);
        } catch (InvalidClientException | NotFoundException | ServerException | RealmLookupException e) {
            cacheService.deleteCache(clientId);
        }
    }
}
