package org.braledex.openidconnect;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;

/**
 * Reads the registrations of OpenID Connect clients.
 */
public interface OpenIdConnectClientRegistrationStore {

    /**
     * Returns the registration of a client in the request's realm.
     *
     * @param clientId The client's id.
     * @param request The OAuth2 request.
     * @return The registration.
     * @throws InvalidClientException If there is no active client with this id.
     * @throws NotFoundException If the realm cannot be found.
     * @throws ServerException If the registration cannot be read.
     */
    OpenIdConnectClientRegistration get(String clientId, OAuth2Request request)
            throws InvalidClientException, NotFoundException, ServerException;

    /**
     * Returns the registration of a client in a realm.
     *
     * @param clientId The client's id.
     * @param realm The realm.
     * @return The registration.
     * @throws InvalidClientException If there is no active client with this id.
     * @throws NotFoundException If the realm cannot be found.
     * @throws ServerException If the registration cannot be read.
     */
    OpenIdConnectClientRegistration get(String clientId, Realm realm)
            throws InvalidClientException, NotFoundException, ServerException;
}
