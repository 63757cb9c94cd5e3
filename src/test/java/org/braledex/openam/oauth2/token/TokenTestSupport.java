package org.braledex.openam.oauth2.token;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.http.ServletMessages;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.session.Session;
import org.braledex.platform.PlatformModule;

/**
 * Test fixture: the injector, a realm with OAuth2 provider settings, the confidential client {@link #CLIENT_ID}
 * and the user "demo", signed in.
 */
public final class TokenTestSupport {

    /** The client's id. */
    public static final String CLIENT_ID = "client";
    /** The client's secret. */
    public static final String CLIENT_SECRET = "password";
    /** The session cookie's name. */
    public static final String COOKIE = "iPlanetDirectoryPro";

    /** The injector. */
    public final Injector injector;
    /** The realm. */
    public final Realm realm;
    /** The user's universal id. */
    public final String userId;
    /** The user's session. */
    public final Session session;

    /**
     * Creates the realm, its provider settings, the client and the user's session.
     *
     * @param realmPath A realm path no other test class uses.
     * @param settings OAuth2Provider attributes of the realm, such as
     *        "braledex-oauth2-provider-access-token-lifetime" (seconds).
     */
    public TokenTestSupport(String realmPath, Map<String, Set<String>> settings) throws Exception {
        System.setProperty("com.iplanet.am.cookie.name", COOKIE);
        System.setProperty("com.iplanet.am.server.protocol", "https");
        System.setProperty("com.iplanet.am.server.host", "am.example.com");
        System.setProperty("com.iplanet.am.server.port", "443");
        injector = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        realm = Realms.create(realmPath);
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), settings);
        AMIdentity.create(realm, CLIENT_ID, IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of(CLIENT_SECRET)));
        AMIdentity user = AMIdentity.create(realm, "demo", IdType.USER, Map.of("cn", Set.of("Demo User")));
        userId = user.getUniversalId();
        session = injector.getInstance(SessionService.class).createSession(user);
        session.setProperty("AuthType", "DataStore");
    }

    /**
     * Creates a request in the realm, sent with the user's session cookie.
     *
     * @param params Parameter names and values, alternating.
     * @return The request.
     */
    public OAuth2Request request(String... params) {
        Map<String, String> map = new HashMap<>(Map.of("realm", realm.asPath()));
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new OAuth2Request(realm, map,
                ServletMessages.request(map, Map.of(), new Cookie(COOKIE, session.getID().toString())), null);
    }
}
