package org.braledex.oauth2.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.inject.Inject;

import org.braledex.oauth2.core.exceptions.ClientAuthenticationFailureFactory;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.oauth2.Utils;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;

/**
 * Authenticates the client of a token request by its client_id and client_secret parameters.
 */
public class ClientAuthenticator {

    private final OpenIdConnectClientRegistrationStore clientRegistrationStore;
    private final ClientAuthenticationFailureFactory failureFactory;

    /**
     * Constructs a new ClientAuthenticator.
     *
     * @param clientRegistrationStore The client registration store.
     * @param failureFactory Makes the exception for a failed authentication.
     */
    @Inject
    public ClientAuthenticator(OpenIdConnectClientRegistrationStore clientRegistrationStore,
            ClientAuthenticationFailureFactory failureFactory) {
        this.clientRegistrationStore = clientRegistrationStore;
        this.failureFactory = failureFactory;
    }

    /**
     * Authenticates the request's client and sets it as the request's client registration.
     *
     * @param request The OAuth2 request.
     * @return The client's registration.
     * @throws InvalidClientException If the client is unknown or its secret does not match.
     * @throws NotFoundException If the realm cannot be found.
     * @throws ServerException If the registration cannot be read.
     */
    public ClientRegistration authenticate(OAuth2Request request)
            throws InvalidClientException, NotFoundException, ServerException {
        String clientId = request.getParameter("client_id");
        String clientSecret = request.getParameter("client_secret");
        if (clientId == null || clientSecret == null) {
            throw failureFactory.getException(request, "Client authentication failed");
        }
        OpenIdConnectClientRegistration client = clientRegistrationStore.get(clientId, request);
        String secret = Utils.getAttributeValueFromSet(client.getIdentity(), "userpassword");
        if (secret == null || !MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8),
                clientSecret.getBytes(StandardCharsets.UTF_8))) {
            throw failureFactory.getException(request, "Client authentication failed");
        }
        request.setToken(ClientRegistration.class, client);
        return client;
    }
}
