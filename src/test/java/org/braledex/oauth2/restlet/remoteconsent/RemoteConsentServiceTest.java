/*
 * Tests the remote consent service in realm /rc13rcs against the provider's remote consent agent
 * in realm /rc13am. The provider's signing key and response-decryption key are published as a JWK
 * set by a local HTTP server, and the service config's jwksUriAS points at that server. The
 * service's own JWK set is stored in the agent identity, so each side holds the other's public
 * keys. setUp runs once for all tests, and tearDown stops the server. The tests cover a full
 * request and response round trip, refused requests, and config registration at startup.
 */
package org.braledex.oauth2.restlet.remoteconsent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwk.RsaJWK;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2Constants.RemoteConsentAgentPurpose;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.remoteconsent.RemoteConsentAgentConfigStore;
import org.braledex.openam.oauth2.remoteconsent.RemoteConsentAgentConfiguration;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.platform.PlatformModule;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteConsentServiceTest {

    /**
     * Used both as the agent identity's name in the provider realm and as clientId in the service
     * config; requests must name it as their audience.
     */
    private static final String AGENT = "rc13-agent";
    private static final String RETURN_URL = "https://am.example.com/oauth2/authorize?client_id=client-1";
    private static Injector injector;
    private static RemoteConsentService service;
    private static Realm amRealm;
    private static Realm rcsRealm;
    private static HttpServer server;
    /**
     * The provider's RS256 signing private key and its stable id, used to build requests directly
     * in validationRefusesBadRequests.
     */
    private static PrivateKey providerKey;
    private static String providerKid;

    @BeforeAll
    static void setUp() throws Exception {
        TokenTestSupport support = new TokenTestSupport("/rc13am", Map.of());
        injector = support.injector;
        amRealm = support.realm;
        rcsRealm = Realms.create("/rc13rcs");
        SecretsProviderFacade amKeys = injector.getInstance(Secrets.class).getRealmSecrets(amRealm);
        SigningKey signing = amKeys.getActiveSecret(RemoteConsentAgentPurpose.forSigning(JwsAlgorithm.RS256)).getOrThrow();
        providerKey = (PrivateKey) signing.export(KeyFormatRaw.INSTANCE);
        providerKid = signing.getStableId();
        CryptoKey decryption = amKeys.getActiveSecret(Purpose.purpose(
                "am.services.oauth2.remote.consent.response.decryption", DataDecryptionKey.class)).getOrThrow();
        // Each JWK takes its key's stable id as kid, and uses "sig" or "enc" so that the two keys
        // can be told apart.
        byte[] amJwks = new JWKSet(List.of(jwk(signing, "sig", "RS256"), jwk(decryption, "enc", "RSA-OAEP-256")))
                .toJsonValue().toString().getBytes(UTF_8);
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build jwksUriAS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jwks", exchange -> {
            exchange.sendResponseHeaders(200, amJwks.length);
            exchange.getResponseBody().write(amJwks);
            exchange.close();
        });
        server.start();
        new ServiceConfigManager("RemoteConsentService", null).createOrganizationConfig(rcsRealm.asPath(), Map.of(
                "clientId", Set.of(AGENT),
                "jwksUriAS", Set.of("http://127.0.0.1:" + server.getAddress().getPort() + "/jwks")));
        // The plugin is installed before the service is obtained and its keys are read.
        injector.getInstance(RemoteConsentServicePlugin.class).onInstall();
        service = injector.getInstance(RemoteConsentService.class);
        // The service's public keys become the agent's jwkSet, with publicKeyLocation "jwks".
        String rcsJwks = new JWKSet(new ArrayList<>(service.getJwks(rcsRealm))).toJsonValue().toString();
        // Requests are signed with RS256 and encrypted with RSA-OAEP-256 and A128GCM, and
        // responses use the same algorithms.
        AMIdentity.create(amRealm, AGENT, IdType.AGENT, attributes("AgentType", "RemoteConsentAgent",
                "remoteConsentRedirectUrl", "https://rcs.example.com/consent", "publicKeyLocation", "jwks",
                "jwkSet", rcsJwks, "remoteConsentRequestSigningAlgorithm", "RS256",
                "remoteConsentRequestEncryptionEnabled", "true",
                "remoteConsentRequestEncryptionAlgorithm", "RSA-OAEP-256",
                "remoteConsentRequestEncryptionMethod", "A128GCM", "remoteConsentResponseSigningAlg", "RS256",
                "remoteConsentResponseEncryptionAlgorithm", "RSA-OAEP-256",
                "remoteConsentResponseEncryptionMethod", "A128GCM"));
    }

    /**
     * Each value is wrapped in a one-element set; a repeated name keeps only its last value.
     */
    private static Map<String, Set<String>> attributes(String... namesAndValues) {
        Map<String, Set<String>> attributes = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            attributes.put(namesAndValues[i], Set.of(namesAndValues[i + 1]));
        }
        return attributes;
    }

    @AfterAll
    static void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static JWK jwk(CryptoKey key, String use, String algorithm) {
        // Only the public half is exported, with the key's stable id as kid.
        return RsaJWK.builder((RSAPublicKey) key.getPublicKey().get()).keyId(key.getStableId()).algorithm(algorithm)
                .keyUse(use).build();
    }

    @Test
    void roundTripFromProviderRequestToVerifiedResponse() throws Exception {
        // The service publishes exactly one signing key and one encryption key.
        assertEquals(Set.of("sig", "enc"), service.getJwks(rcsRealm).stream().map(JWK::getUse).collect(Collectors.toSet()));
        OAuth2Request request = new OAuth2Request(amRealm, Map.of());
        RemoteConsentAgentConfiguration agent = injector.getInstance(RemoteConsentAgentConfigStore.class)
                .get(AGENT, request);
        // The request names alice as the user, and that name is read back after validation.
        String consentRequest = agent.createRemoteConsentRequest(request, RETURN_URL, "session-1", "client-1",
                "alice", "Client One", "A client", null, null, null, Map.of("openid", "Your identity"),
                "{\"userinfo\":{\"email\":null}}", true).build();

        SignedThenEncryptedJwt received = new JwtBuilderFactory().reconstruct(consentRequest,
                SignedThenEncryptedJwt.class);
        // Validation throws if the request is refused; afterwards the inner signed JWT's claims
        // can be read.
        service.validateConsentRequestJWT(rcsRealm, received);
        assertEquals("alice", received.getSignedJwt().getClaimsSet().getClaim("username", String.class));

        // The response's audience is the provider's issuer.
        String issuer = injector.getInstance(OAuth2UrisFactory.class).get(request).getIssuer();
        String consentResponse = service.produceConsentResponseJwt(rcsRealm,
                new JwtBuilderFactory().claims().aud(List.of(issuer)).claim("decision", true)).build();
        // The agent reads the response from the consent_response parameter and returns the
        // verified signed JWT.
        assertEquals(true, agent.verifyConsentResponseJwt(new OAuth2Request(amRealm,
                Map.of("consent_response", consentResponse))).getClaimsSet().getClaim("decision", Boolean.class));
    }

    @Test
    void validationRefusesBadRequests() throws Exception {
        // The baseline request, with the right kid, key, audience, redirect and a 60 second
        // lifetime, passes.
        service.validateConsentRequestJWT(rcsRealm, request(providerKid, providerKey, AGENT, RETURN_URL, 60));
        PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // Each bad request changes one input: an unknown kid, a key that does not match the kid,
        // the wrong audience, a redirect that is not a URL, or an expiry 400 seconds in the past.
        for (SignedThenEncryptedJwt bad : List.of(request("unknown-kid", providerKey, AGENT, RETURN_URL, 60),
                request(providerKid, otherKey, AGENT, RETURN_URL, 60),
                request(providerKid, providerKey, "other-agent", RETURN_URL, 60),
                request(providerKid, providerKey, AGENT, "not a url", 60),
                request(providerKid, providerKey, AGENT, RETURN_URL, -400))) {
            assertThrows(RemoteConsentServiceInvalidArgumentException.class,
                    () -> service.validateConsentRequestJWT(rcsRealm, bad));
        }
        // The provider realm has no remote consent config, so getJwks is refused there.
        assertThrows(RemoteConsentServiceInvalidArgumentException.class, () -> service.getJwks(amRealm));
    }

    private static SignedThenEncryptedJwt request(String kid, PrivateKey key, String audience, String redirect,
            long expiresInSeconds) throws Exception {
        // Uses the service's "enc" key so that the service can decrypt the request.
        RSAPublicKey rcsKey = service.getJwks(rcsRealm).stream().filter(jwk -> "enc".equals(jwk.getUse()))
                .map(jwk -> ((RsaJWK) jwk).toRSAPublicKey()).findFirst().get();
        // The request is signed with RS256 under the given key and kid, then encrypted with
        // RSA-OAEP-256 and A128GCM; cty "JWT" marks the signed JWT inside.
        String jwt = new JwtBuilderFactory().jws(new SigningManager().newSigningHandler(key))
                .headers().alg(JwsAlgorithm.RS256).kid(kid).done()
                .claims(new JwtBuilderFactory().claims().aud(List.of(audience))
                        .exp(new Date(System.currentTimeMillis() + expiresInSeconds * 1000))
                        .claim("consentApprovalRedirectUri", redirect).build())
                .encrypt(rcsKey).headers().alg(JweAlgorithm.RSA_OAEP_256).enc(EncryptionMethod.A128GCM).cty("JWT")
                .done().build();
        return new JwtBuilderFactory().reconstruct(jwt, SignedThenEncryptedJwt.class);
    }

    @Test
    void pluginRegistersConfigAtStartup() throws Exception {
        // The new injector has its own registry; the realm's config written in setUp is not
        // readable through it until onStartup runs.
        Injector host = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        AnnotatedServiceRegistry registry = host.getInstance(AnnotatedServiceRegistry.class);
        assertThrows(SMSException.class,
                () -> registry.getRealmSingleton(RemoteConsentService.RemoteConsentConfig.class, rcsRealm));
        host.getInstance(RemoteConsentServicePlugin.class).onStartup();
        assertEquals(AGENT, registry.getRealmSingleton(RemoteConsentService.RemoteConsentConfig.class, rcsRealm)
                .get().clientId());
    }
}
