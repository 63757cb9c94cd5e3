/*
 * Tests the token exchange grant handler against one realm built by TokenTestSupport, which every
 * test shares and setUp prepares once. Access tokens and ID tokens are issued as subject or actor
 * tokens and exchanged by the confidential client "other". The results are checked by reading them
 * back from the token store or by parsing the returned JWT. The tests cover the issued type, scope
 * and lifetime, delegation through the act claim, the may-act checks, and refusals. Refusals are
 * checked both through the one-argument handle, which authenticates the client, and through the
 * three-argument handle, which receives an already known client.
 */
package org.braledex.oauth2.core.tokenexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.exceptions.BadRequestException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.http.ServletMessages;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.scripting.service.ScriptingServiceFactory;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.openidconnect.OpenIdConnectToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenExchangeTest {

    /**
     * Token type URNs used for subject_token_type, actor_token_type and requested_token_type.
     */
    private static final String AT = "urn:ietf:params:oauth:token-type:access_token";
    private static final String IT = "urn:ietf:params:oauth:token-type:id_token";
    private static TokenTestSupport support;
    private static TokenExchangeGrantTypeHandler handler;
    private static TokenStore tokens;
    /**
     * Universal id of the "svc" user; tokens issued for it serve as actor tokens.
     */
    private static String actorId;

    @BeforeAll
    static void setUp() throws Exception {
        // The provider allows the profile, email and openid scopes, and both may-act script
        // settings name the script with id "may-act" created below.
        support = new TokenTestSupport("/token-exchange", Map.of("braledex-oauth2-provider-supported-scopes",
                Set.of("profile", "email", "openid"), "oauth2-provider-access-token-may-act-script",
                Set.of("may-act"), "oauth2-provider-oidc-may-act-script", Set.of("may-act")));
        // Client "other" authenticates with secret "secret" and is given scope profile when an
        // exchange asks for none.
        AMIdentity.create(support.realm, "other", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("secret"), "com.braledex.openam.oauth2provider.defaultScopes",
                Set.of("profile")));
        actorId = AMIdentity.create(support.realm, "svc", IdType.USER, Map.of()).getUniversalId();
        // The script sets may_act on each token it runs on to client "other" and subject
        // "user!svc", which mayActMustNameTheClientAndTheActor relies on.
        support.injector.getInstance(ScriptingServiceFactory.class).create("/token-exchange").create(
                ScriptConfiguration.builder().setId("may-act").setName("may act")
                        .setLanguage(SupportedScriptingLanguage.JAVASCRIPT).setScript("var J = Java.type("
                                + "'org.braledex.json.JsonValue'); token.setMayAct(J.json(J.object(J.field("
                                + "'client_id', 'other'), J.field('sub', 'user!svc'))))").build());
        handler = support.injector.getInstance(TokenExchangeGrantTypeHandler.class);
        tokens = support.injector.getInstance(TokenStore.class);
    }

    /**
     * Pairs alternate name and value; a pair whose name is already present, including "realm",
     * overwrites the earlier value.
     */
    private static OAuth2Request request(String... params) {
        Map<String, String> map = new HashMap<>(Map.of("realm", support.realm.asPath()));
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new OAuth2Request(support.realm, map, ServletMessages.request(map, Map.of()), null);
    }

    /**
     * Issues and saves an access token for the given user, granted to TokenTestSupport.CLIENT_ID
     * with profile and email, and returns its id for use as a subject or actor token.
     */
    private static String accessToken(String user) throws Exception {
        OAuth2Request request = request();
        AccessToken token = tokens.createAccessToken(tokens.createGrant(TokenTestSupport.CLIENT_ID, user,
                Set.of("profile", "email"), request, TokenStore.CacheStrategy.NONE), "authorization_code", "Bearer",
                null, null, request, 1000L, Set.of("profile", "email"), 1);
        tokens.saveNewAccessToken(token, request);
        return token.getTokenId();
    }

    private static String idToken(JsonValue mayAct) throws Exception {
        // The auth time is given in milliseconds: 1000_000 ms is stored as auth_time 1000 seconds.
        OpenIdConnectToken token = support.injector.getInstance(OpenIdConnectTokenStore.class).createOpenIDToken(
                new ResourceOwner(support.userId, null, 1000_000L, 1), "other", "other", "n1", request());
        // may_act has to be set before getTokenId, which serialises the claims as they stand at
        // that call.
        if (mayAct != null) {
            token.setMayAct(mayAct);
        }
        return token.getTokenId();
    }

    /**
     * Puts the credentials of client "other" before the given pairs, so every exchange through
     * here is made and authenticated as that client.
     */
    private static Map<String, Object> exchange(String... params) throws OAuth2Exception {
        String[] all = new String[params.length + 4];
        System.arraycopy(new String[] {"client_id", "other", "client_secret", "secret"}, 0, all, 0, 4);
        System.arraycopy(params, 0, all, 4, params.length);
        return handler.handle(request(all)).response;
    }

    /**
     * Exchanged ID tokens come back as compact signed JWTs; this reads their claims as JSON.
     */
    private static JsonValue claims(Object jwt) {
        return new JwtReconstruction().reconstructJwt((String) jwt, SignedJwt.class).getClaimsSet().toJsonValue();
    }

    @Test
    void accessTokenIsExchangedForTheClientsAccessToken() throws Exception {
        Map<String, Object> response = exchange("subject_token", accessToken(support.userId),
                "subject_token_type", AT, "scope", "email");
        assertEquals(AT, response.get("issued_token_type"));
        assertEquals("Bearer", response.get("token_type"));
        // A delta of 2 seconds lets expires_in land anywhere from 3598 to 3602.
        assertEquals(3600L, (long) response.get("expires_in"), 2);
        AccessToken token = tokens.readAccessToken(request(), (String) response.get("access_token"));
        assertEquals(support.userId, token.getResourceOwnerId());
        assertEquals("other", token.getClientId());
        assertEquals(Set.of("email"), token.getScope());
        // With no scope parameter, the new token gets the client's default scope, profile, not the
        // subject token's profile and email.
        AccessToken defaults = tokens.readAccessToken(request(), (String) exchange("subject_token",
                accessToken(support.userId), "subject_token_type", AT).get("access_token"));
        assertEquals(Set.of("profile"), defaults.getScope());
    }

    @Test
    void tokensAreExchangedBetweenAccessAndIdTokens() throws Exception {
        // An issued ID token is still returned under the "access_token" key, with its sub set to
        // the subject's user and its aud set to the exchanging client.
        JsonValue idToken = claims(exchange("subject_token", accessToken(support.userId), "subject_token_type", AT,
                "requested_token_type", IT, "scope", "openid").get("access_token"));
        assertEquals(support.userId, idToken.get("sub").asString());
        assertEquals("other", idToken.get("aud").asString());
        AccessToken accessToken = tokens.readAccessToken(request(), (String) exchange("subject_token",
                idToken(null), "subject_token_type", IT, "requested_token_type", AT).get("access_token"));
        assertEquals(support.userId, accessToken.getResourceOwnerId());
        // With no requested_token_type, the issued type follows the subject's type, so an ID token
        // in gives an ID token out.
        Map<String, Object> response = exchange("subject_token", idToken(null), "subject_token_type", IT);
        assertEquals(IT, response.get("issued_token_type"));
        assertEquals(support.userId, claims(response.get("access_token")).get("sub").asString());
    }

    @Test
    void delegationWritesTheActorIntoActNestingAnEarlierAct() throws Exception {
        String subject = accessToken(support.userId);
        String actor = accessToken(actorId);
        AccessToken delegated = tokens.readAccessToken(request(), (String) exchange("subject_token", subject,
                "subject_token_type", AT, "actor_token", actor, "actor_token_type", AT).get("access_token"));
        assertEquals("{\"sub\":\"user!svc\"}", delegated.getAct().toString());
        // Exchanging a token that already has act, with the same actor again, puts the earlier act
        // inside the new one, two levels deep.
        JsonValue nested = claims(exchange("subject_token", delegated.getTokenId(), "subject_token_type", AT,
                "requested_token_type", IT, "actor_token", actor, "actor_token_type", AT).get("access_token"));
        assertEquals("{\"sub\":\"user!svc\",\"act\":{\"sub\":\"user!svc\"}}", nested.get("act").toString());
    }

    @Test
    void mayActMustNameTheClientAndTheActor() throws Exception {
        String subject = accessToken(support.userId);
        // The subject token's own client exchanges it here, but may_act names client "other", so
        // the exchange is refused.
        assertThrows(InvalidRequestException.class, () -> handler.handle(request("client_id",
                TokenTestSupport.CLIENT_ID, "client_secret", TokenTestSupport.CLIENT_SECRET, "subject_token", subject,
                "subject_token_type", AT, "scope", "profile")));
        // The actor token is for the subject's user rather than "user!svc", so it fails the
        // may_act subject.
        assertInvalid("subject_token", subject, "subject_token_type", AT, "actor_token",
                accessToken(support.userId), "actor_token_type", AT);
        // The ID token's may_act names client "nobody", not the exchanging client "other".
        assertInvalid("subject_token", idToken(JsonValue.json(JsonValue.object(JsonValue.field("client_id",
                "nobody")))), "subject_token_type", IT);
    }

    @Test
    void invalidExchangesAreRefused() throws Exception {
        String subject = accessToken(support.userId);
        // Null is passed for both the client and the settings, and the missing subject token type
        // is still reported with this message.
        InvalidRequestException noType = assertThrows(InvalidRequestException.class, () -> handler.handle(
                request("subject_token", subject), null, null));
        assertEquals("Subject token type is required.", noType.getMessage());
        // Each call changes one thing from a valid exchange: an unknown token, an unsupported
        // requested type, a scope the subject does not hold, and an actor token with no
        // actor_token_type.
        assertInvalid("subject_token", "unknown", "subject_token_type", AT);
        assertInvalid("subject_token", subject, "subject_token_type", AT, "requested_token_type", "urn:x");
        assertInvalid("subject_token", subject, "subject_token_type", AT, "scope", "admin");
        assertInvalid("subject_token", subject, "subject_token_type", AT, "actor_token", subject);
        // Moving the clock two hours ahead makes the subject token expired; the finally block
        // restores the real clock for the other tests.
        Time.setClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(2)));
        try {
            assertInvalid("subject_token", subject, "subject_token_type", AT);
        } finally {
            Time.setClock(Clock.systemUTC());
        }
    }

    @Test
    void validatorRejectsMissingParameters() {
        // Through the one-argument handle, a missing subject_token, a missing subject_token_type,
        // or an actor_token_type with no actor_token each gives BadRequestException rather than
        // InvalidRequestException.
        assertThrows(BadRequestException.class, () -> exchange("subject_token_type", AT));
        assertThrows(BadRequestException.class, () -> exchange("subject_token", "t"));
        assertThrows(BadRequestException.class, () -> exchange("subject_token", "t", "subject_token_type", AT,
                "actor_token_type", AT));
    }

    /**
     * Skips client authentication by passing client "other"'s registration and the realm's
     * settings, and expects the generic message, which is the same for every kind of refusal.
     */
    private static void assertInvalid(String... params) {
        OAuth2Request request = request(params);
        assertEquals("Invalid token exchange.", assertThrows(InvalidRequestException.class, () -> handler.handle(
                request, support.injector.getInstance(OpenIdConnectClientRegistrationStore.class).get("other", request),
                support.injector.getInstance(OAuth2ProviderSettingsFactory.class).get(request))).getMessage());
    }
}
