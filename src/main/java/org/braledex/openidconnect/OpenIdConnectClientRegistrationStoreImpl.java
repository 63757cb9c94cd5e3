/*
 * Looks up an OpenID Connect client by id among a realm's agent identities and returns its
 * registration, or throws InvalidClientException. The identity is read with an admin token and
 * accepted only when it is active and its AgentType attribute equals "OAuth2Client", ignoring
 * case. The request-based get passes the request's realm to the realm-based get. Repository and
 * session failures surface as the same exception and message as a missing, inactive or wrong-type
 * identity, so callers see one outcome for every refusal.
 */
package org.braledex.openidconnect;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.inject.Inject;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.oauth2.OAuth2ProviderConfig;
import org.braledex.openam.oauth2.Utils;
import org.braledex.openam.secrets.Secrets;

/**
 * Reads client registrations from the realm's active agent identities of type "OAuth2Client".
 */
public class OpenIdConnectClientRegistrationStoreImpl implements OpenIdConnectClientRegistrationStore {

    /**
     * Used to resolve the client id to an identity under the realm's path.
     */
    private final IdentityUtils identityUtils;
    /**
     * Run through AccessController.doPrivileged on each lookup to get the admin token the identity
     * lookup needs.
     */
    private final PrivilegedAction<SSOToken> adminTokenAction;
    private final Secrets secrets;
    private final OAuth2ProviderConfig providerConfig;

    @Inject
    public OpenIdConnectClientRegistrationStoreImpl(IdentityUtils identityUtils,
            PrivilegedAction<SSOToken> adminTokenAction, Secrets secrets, OAuth2ProviderConfig providerConfig) {
        this.identityUtils = identityUtils;
        this.adminTokenAction = adminTokenAction;
        // Not used for the lookup itself; passed on to each registration built from a matching
        // identity.
        this.secrets = secrets;
        this.providerConfig = providerConfig;
    }

    @Override
    public OpenIdConnectClientRegistration get(String clientId, OAuth2Request request)
            throws InvalidClientException {
        return get(clientId, request.getRealm());
    }

    @Override
    public OpenIdConnectClientRegistration get(String clientId, Realm realm) throws InvalidClientException {
        try {
            AMIdentity identity = identityUtils.getAmIdentity(AccessController.doPrivileged(adminTokenAction),
                    clientId, IdType.AGENT, realm.asPath());
            // Both tests must hold; an inactive identity, or one whose AgentType is another value
            // such as "RemoteConsentAgent", skips the return and reaches the final throw.
            if (identity.isActive() && "OAuth2Client".equalsIgnoreCase(
                    Utils.getAttributeValueFromSet(identity, "AgentType"))) {
                return new OpenIdConnectClientRegistrationImpl(identity, realm, secrets, providerConfig);
            }
        } catch (IdRepoException | SSOException e) {
            throw new InvalidClientException("Unknown client " + clientId);
        }
        // Reached when the identity was found but failed the active or AgentType test.
        throw new InvalidClientException("Unknown client " + clientId);
    }
}
