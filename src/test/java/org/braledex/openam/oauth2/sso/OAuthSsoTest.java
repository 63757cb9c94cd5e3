/*
 * Tests the SSO token views that OAuth2 code builds over a user or over a client, and the provider
 * plugin that turns away tokens it did not make. One realm, one user and one OAuth2 client agent
 * are built once and shared by all tests. The request helper wraps a bare restlet request that
 * carries a loopback client address and, when one is given, a context id attribute. The tests then
 * read these values back through the token's properties.
 */
package org.braledex.openam.oauth2.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.util.Map;
import java.util.Set;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.http.ServletMessages;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.oauth2.sso.ClientCredentialsSsoToken.AuthenticationType;
import org.braledex.platform.PlatformModule;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Request;

class OAuthSsoTest {

    private static Injector injector;
    private static Realm realm;
    private static AMIdentity user;

    @BeforeAll
    static void setUp() throws Exception {
        // Names the OAuth2 plugin class in the token manager's provider-plugin property before the
        // injector and the realm are built, so the setting is in place when the services start.
        System.setProperty(SSOTokenManager.PROVIDER_PLUGINS, OAuthSsoProviderPlugin.class.getName());
        injector = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        realm = Realms.create("/ssotest");
        user = AMIdentity.create(realm, "sso-user", IdType.USER, Map.of());
        // Creates the client agent with the OAuth2Client agent type; the client-token test finds
        // it only by the name "sso-client" and is given no handle to it.
        AMIdentity.create(realm, "sso-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client")));
    }

    /**
     * With a null amContextId no AMCtxId attribute is set, and the client-token test expects that
     * property to read as null.
     */
    private static OAuth2Request request(String amContextId) {
        Request restlet = new Request();
        restlet.getClientInfo().setAddress("127.0.0.1");
        if (amContextId != null) {
            restlet.getAttributes().put("AMCtxId", amContextId);
        }
        return new OAuth2Request(realm, Map.of(), ServletMessages.request(Map.of(), Map.of()), restlet);
    }

    private static SSOToken userToken() {
        // Auth level 2, the service name "ldapService" and the context id "ctx-1" passed here are
        // the values the first test reads back as AuthLevel "2", Service and AMCtxId.
        return new ResourceOwnerSsoToken(user.getUniversalId(), realm, 2, request("ctx-1"), "ldapService",
                injector.getInstance(CoreWrapper.class));
    }

    @Test
    void resourceOwnerTokenViewsTheUser() throws Exception {
        SSOToken token = userToken();

        assertEquals(2, token.getAuthLevel());
        assertEquals(user.getUniversalId(), token.getPrincipal().getName());
        Map<String, String> properties = token.getProperties();
        assertEquals("2", properties.get("AuthLevel"));
        assertEquals(realm.asDN(), properties.get("Organization"));
        assertEquals("sso-user", properties.get("UserId"));
        assertEquals(user.getUniversalId(), properties.get("sun.am.UniversalIdentifier"));
        assertEquals("127.0.0.1", properties.get("Host"));
        assertEquals("OAuth2Client", properties.get("clientType"));
        assertEquals("ldapService", properties.get("Service"));
        assertEquals("service", properties.get("IndexType"));
        assertEquals("ctx-1", properties.get("AMCtxId"));
        // Only the length of authInstant is checked, 20 characters, because its value depends on
        // the moment the token was built.
        assertEquals(20, properties.get("authInstant").length());
        // The token id is the package name, a colon, then the user's universal id.
        assertEquals("org.braledex.openam.oauth2.sso:" + user.getUniversalId(), token.getTokenID().toString());
    }

    @Test
    void clientTokenViewsTheClientAndItsAuthentication() throws Exception {
        SSOToken token = new ClientCredentialsSsoToken("sso-client", request(null), realm,
                AuthenticationType.CREDENTIALS);
        SSOToken publicToken = new ClientCredentialsSsoToken("sso-client", request(null), realm,
                AuthenticationType.PUBLIC);

        // The expected id comes from a fresh AGENT-type identity in the realm's DN, so the client
        // token must report the agent form of the universal id rather than a user form.
        assertEquals(new AMIdentity(null, "sso-client", IdType.AGENT, realm.asDN(), null).getUniversalId(),
                token.getProperty("sun.am.UniversalIdentifier"));
        // A client authenticated with credentials gets auth level 0, index type "module_instance",
        // and a moduleAuthTime equal to "Application+" followed by its own authInstant.
        assertEquals(0, token.getAuthLevel());
        assertEquals("module_instance", token.getProperty("IndexType"));
        assertEquals("Application+" + token.getProperty("authInstant"), token.getProperty("moduleAuthTime"));
        assertNull(token.getProperty("AMCtxId"));
        // A PUBLIC client token has neither authInstant nor IndexType, so both appear only for
        // clients that authenticated with credentials.
        assertNull(publicToken.getProperty("authInstant"));
        assertNull(publicToken.getProperty("IndexType"));
    }

    @Test
    void pluginRefusesForeignTokensAndRequests() throws Exception {
        OAuthSsoProviderPlugin plugin = new OAuthSsoProviderPlugin();
        // A plain session from the session service is a token the OAuth2 plugin did not create.
        SSOToken session = injector.getInstance(SessionService.class).createSession(user);

        // validateToken fails on the foreign session by throwing with this message, while
        // isValidToken answers false and does not throw.
        assertEquals("Not a valid token",
                assertThrows(SSOException.class, () -> plugin.validateToken(session)).getMessage());
        assertFalse(plugin.isValidToken(session));
        // isApplicable rejects both the foreign session's id and a null id.
        assertFalse(plugin.isApplicable(session.getTokenID().toString()));
        assertFalse(plugin.isApplicable((String) null));
    }
}
