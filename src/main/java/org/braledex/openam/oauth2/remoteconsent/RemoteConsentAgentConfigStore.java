/*
 * Looks up the configuration of a remote consent agent by its id for an OAuth2 request. The
 * request's realm is used to fetch the agent identity with an administrator token; an inactive
 * identity, or any identity lookup error, is turned into the same client-authentication failure
 * produced by the failure factory. The identity must then carry an AgentType attribute of
 * RemoteConsentAgent, compared without regard to case; any other value gives a NotFoundException.
 * Once those checks pass, a new configuration object is built from the identity, the realm's
 * OAuth2 provider settings, the JWKS store service and the URI factory.
 */
package org.braledex.openam.oauth2.remoteconsent;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.jose.jwk.store.JwksStoreService;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.ClientAuthenticationFailureFactory;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.identity.idm.AMIdentityRepositoryFactory;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.Utils;
import org.braledex.openam.utils.RealmNormaliser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up Remote Consent Agent configurations.
 */
@Singleton
public class RemoteConsentAgentConfigStore {

    /**
     * Both failure paths in getIdentity use this one message, so a caller cannot tell from it
     * whether the agent was inactive or could not be read.
     */
    private static final String AUTHENTICATION_FAILURE_MESSAGE = "Client authentication failed";

    private final Logger logger = LoggerFactory.getLogger(RemoteConsentAgentConfigStore.class);
    private final RealmNormaliser realmNormaliser;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final ClientAuthenticationFailureFactory failureFactory;
    private final AMIdentityRepositoryFactory identityRepositoryFactory;
    /**
     * This action is run through AccessController.doPrivileged on every identity lookup to get the
     * administrator token used for the read.
     */
    private final PrivilegedAction<SSOToken> adminTokenAction;
    private final JwksStoreService jwksStoreService;
    private final OAuth2UrisFactory oAuth2UrisFactory;
    private final IdentityUtils identityUtils;

    @Inject
    public RemoteConsentAgentConfigStore(RealmNormaliser realmNormaliser,
                                         OAuth2ProviderSettingsFactory providerSettingsFactory,
                                         ClientAuthenticationFailureFactory failureFactory,
                                         AMIdentityRepositoryFactory identityRepositoryFactory,
                                         PrivilegedAction<SSOToken> adminTokenAction,
                                         JwksStoreService jwksStoreService,
                                         OAuth2UrisFactory oAuth2UrisFactory,
                                         IdentityUtils identityUtils) {
        this.realmNormaliser = realmNormaliser;
        this.providerSettingsFactory = providerSettingsFactory;
        this.failureFactory = failureFactory;
        this.identityRepositoryFactory = identityRepositoryFactory;
        this.adminTokenAction = adminTokenAction;
        this.jwksStoreService = jwksStoreService;
        this.oAuth2UrisFactory = oAuth2UrisFactory;
        this.identityUtils = identityUtils;
    }

    /**
     * Gets the remote consent agent configuration for the given id in the request's realm.
     */
    public RemoteConsentAgentConfiguration get(String remoteConsentServiceId, OAuth2Request request)
            throws NotFoundException, InvalidClientException, ServerException {
        // The realm always comes from the request, so an agent in another realm cannot be resolved
        // through this method.
        return getRemoteConsentServiceConfiguration(remoteConsentServiceId, request.getRealm(), request);
    }

    /**
     * Searches for the remote consent service with the given remote consent service id.
     *
     * @param remoteConsentServiceId The remote consent service id.
     * @param realm The realm the client belongs to.
     * @param request The OAuth2 request.
     * @return The remote consent agent configuration.
     * @throws NotFoundException If no remote consent service could be found with the given remote consent service id.
     * @throws InvalidClientException If the id is invalid.
     */
    private RemoteConsentAgentConfiguration getRemoteConsentServiceConfiguration(String remoteConsentServiceId,
                                                  Realm realm, OAuth2Request request) throws InvalidClientException,
            NotFoundException, ServerException {
        // The identity is fetched and checked for activity before its type is checked, so an
        // unknown or inactive id fails as a client-authentication error, not as NotFoundException.
        final AMIdentity identity = getIdentity(remoteConsentServiceId, realm, request);

        // Any value other than RemoteConsentAgent, in any letter case, fails this check; a null
        // value also fails, because equalsIgnoreCase returns false for null.
        final String agentType = Utils.getAttributeValueFromSet(identity, "AgentType");
        if (!"RemoteConsentAgent".equalsIgnoreCase(agentType)) {
            throw new NotFoundException("Id '" + remoteConsentServiceId
                    + "' should point to a remote consent service agent.");
        }

        // The provider settings are resolved for the same realm that the identity was read from.
        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.getRealmProviderSettings(realm);

        // A new configuration is built on each call; this class does not cache results.
        return new RemoteConsentAgentConfiguration(identity, providerSettings, jwksStoreService, oAuth2UrisFactory);
    }

    private AMIdentity getIdentity(String name, Realm realm, OAuth2Request request)
            throws InvalidClientException {
        // The administrator token is obtained again on each call, not stored in a field.
        final SSOToken token = AccessController.doPrivileged(adminTokenAction);
        try {
            // The identity is looked up as an agent-type identity, with the realm given in its
            // path form.
            AMIdentity identity = identityUtils.getAmIdentity(token, name, IdType.AGENT, realm.asPath());
            if (!identity.isActive()) {
                throw failureFactory.getException(request, AUTHENTICATION_FAILURE_MESSAGE);
            }
            return identity;
        } catch (SSOException | IdRepoException | LocalizedIllegalArgumentException e) {
            logger.error("Unable to get client AMIdentity: ", e);
            throw failureFactory.getException(request, AUTHENTICATION_FAILURE_MESSAGE);
        }
    }
}
