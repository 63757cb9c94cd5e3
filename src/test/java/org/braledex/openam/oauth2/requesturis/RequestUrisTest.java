/*
 * Covers building request objects for OpenID Connect social providers and fetching request_uri
 * JWTs for OAuth2 clients. setUp starts a JDK HttpServer on a free local port that answers fixed
 * paths with set status codes and bodies. Every handler counts requests in HITS, so tests can tell
 * a cache hit from a fresh fetch. The provider helper registers an oidcConfig subconfig and reads
 * it back through SocialIdentityProviders, and signedByRealm checks a signature against the
 * realm's active relying-party signing key. Other tests shift the shared Time clock to expire
 * stored references, and re-create client identities to show that caches follow changes to a
 * client's registration.
 */
package org.braledex.openam.oauth2.requesturis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidRequestParameterException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.social.idp.OpenIDConnectClientConfig;
import org.braledex.openam.social.idp.SocialIdentityProviders;
import org.braledex.openam.utils.Time;
import org.braledex.platform.PlatformModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestUrisTest {

    private static final Realm REALM = Realms.create("/requestUris");
    private static final String CLIENT_SECRET = "request-uri-client-secret-32-bytes!";
    /**
     * Shared by every handler and every test, so tests take a snapshot and compare the difference,
     * not absolute counts.
     */
    private static final AtomicInteger HITS = new AtomicInteger();
    private static Injector injector;
    private static ServiceConfig socialConfig;
    private static HttpServer server;
    /**
     * The public half is published at /jwks as an encryption key, and the private half lets the
     * test decrypt what the service encrypts to it.
     */
    private static KeyPair providerKeys;

    @BeforeAll
    static void setUp() throws Exception {
        injector = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        socialConfig = new ServiceConfigManager("SocialIdentityProviders", null)
                .createOrganizationConfig(REALM.asPath(), Map.of());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        providerKeys = generator.generateKeyPair();
        // Signed HS256 with CLIENT_SECRET, which the fetch tests also give the client as its
        // userpassword; they expect this object to verify and yield client_id ruClient.
        SignedJWT requestObject = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
                new JWTClaimsSet.Builder().claim("client_id", "ruClient").claim("scope", "openid").build());
        requestObject.sign(new MACSigner(CLIENT_SECRET));
        // Port 0 lets the system pick a free port; uri() reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A JWKS with one RSA key marked for encryption, used by providers that encrypt their
        // request object.
        serve("/jwks", 200, "{\"keys\":[" + new RSAKey.Builder((RSAPublicKey) providerKeys.getPublic())
                .keyUse(KeyUse.ENCRYPTION).keyID("ru-enc").build().toJSONString() + "]}");
        serve("/ro", 200, requestObject.serialize());
        serve("/new", 200, requestObject.serialize());
        // Every handler adds a Location header, but only this 302 path makes it a redirect; the
        // others check bad status codes, empty bodies, and content that is not a usable JWT.
        serve("/redirect", 302, "");
        serve("/error", 500, "");
        serve("/empty", 200, "");
        serve("/text", 200, "not a jwt");
        // A fixed token the fetch test expects to fail signature verification.
        serve("/none", 200, "eyJhbGciOiJub25lIn0.eyJzY29wZSI6Im9wZW5pZCJ9.");
        server.start();
    }

    private static void serve(String path, int status, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            HITS.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "http://elsewhere.example/");
            // In the JDK server, length -1 means no response body, and 0 would mean chunked
            // encoding, so empty bodies use -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    private static String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static OpenIDConnectClientConfig provider(String name, String... attributes) throws Exception {
        // The defaults go in a HashMap copy because Map.of is immutable; the name/value pairs from
        // attributes then override or add entries. An odd number of attributes would index past
        // the array end.
        Map<String, Set<String>> values = new HashMap<>(Map.of("clientId", Set.of(name + "-id"),
                "redirectURI", Set.of("https://am.example/cb"), "scopes", Set.of("openid"),
                "issuer", Set.of("https://idp.example"), "jwtSigningAlgorithm", Set.of("RS256")));
        for (int i = 0; i < attributes.length; i += 2) {
            values.put(attributes[i], Set.of(attributes[i + 1]));
        }
        socialConfig.addSubConfig(name, "oidcConfig", values);
        return (OpenIDConnectClientConfig) injector.getInstance(SocialIdentityProviders.class)
                .getProviders(REALM).get(name);
    }

    private static boolean signedByRealm(SignedJWT jwt) throws Exception {
        // Verifies with the public key of the realm's active secret for the relying-party JWT
        // signing purpose.
        return jwt.verify(new RSASSAVerifier((RSAPublicKey) injector.getInstance(Secrets.class)
                .getRealmSecrets(REALM).getActiveSecret(
                        OAuth2Constants.ClientPurpose.AM_AS_RELYING_PARTY_JWT_AUTHENTICITY_SIGNING)
                .getOrThrow().getPublicKey().get()));
    }

    @Test
    void createsSignedAndEncryptedRequestObjects() throws Exception {
        RequestUriObjectService service = injector.getInstance(RequestUriObjectService.class);
        SignedJWT signed = SignedJWT.parse(service.createRequestObject(provider("roPlain",
                "acrValues", "gold"), REALM));
        assertTrue(signedByRealm(signed));
        // An exact claim match: iss and client_id both come from clientId, aud from issuer when no
        // requestObjectAudience is set, acr_values from acrValues, and response_type is code.
        assertEquals(Map.of("aud", "https://idp.example", "scope", "openid", "redirect_uri", "https://am.example/cb",
                "response_type", "code", "client_id", "roPlain-id", "iss", "roPlain-id", "acr_values", "gold"),
                signed.getJWTClaimsSet().toJSONObject());

        // With encryption on, the key comes from the provider's JWKS URI and the result is a JWE
        // wrapping a realm-signed JWT whose audience is requestObjectAudience.
        JWEObject encrypted = JWEObject.parse(service.createRequestObject(provider("roEnc",
                "requestObjectAudience", "https://aud.example", "encryptJwtRequestParameter", "true",
                "jwksUriEndpoint", uri("/jwks"), "jwtEncryptionAlgorithm", "RSA-OAEP-256",
                "jwtEncryptionMethod", "A128GCM"), REALM));
        encrypted.decrypt(new RSADecrypter(providerKeys.getPrivate()));
        SignedJWT inner = encrypted.getPayload().toSignedJWT();
        assertTrue(signedByRealm(inner));
        assertEquals("https://aud.example", inner.getJWTClaimsSet().getAudience().get(0));
    }

    @Test
    void refusesBadProviderSettings() throws Exception {
        RequestUriObjectService service = injector.getInstance(RequestUriObjectService.class);
        // Expected refusals: scopes without openid, a blank clientId, signing algorithm NONE, an
        // unknown encryption algorithm (with its message), and encryption with no JWKS URI.
        assertThrows(IllegalArgumentException.class,
                () -> service.createRequestObject(provider("roProfile", "scopes", "profile"), REALM));
        assertThrows(IllegalArgumentException.class,
                () -> service.createRequestObject(provider("roBlank", "clientId", " "), REALM));
        assertThrows(OAuthException.class,
                () -> service.createRequestObject(provider("roNone", "jwtSigningAlgorithm", "NONE"), REALM));
        assertEquals("Invalid request object encryption algorithm 'bogus' configured", assertThrows(OAuthException.class,
                () -> service.createRequestObject(provider("roBadAlg", "encryptJwtRequestParameter", "true",
                        "jwtEncryptionAlgorithm", "bogus", "jwtEncryptionMethod", "A128GCM"), REALM)).getMessage());
        assertThrows(OAuthException.class, () -> service.createRequestObject(provider("roNoJwks",
                "encryptJwtRequestParameter", "true", "jwtEncryptionAlgorithm", "RSA-OAEP-256",
                "jwtEncryptionMethod", "A128GCM"), REALM));
    }

    @Test
    void storesRequestObjectsByReference() throws Exception {
        RequestUriObjectService service = injector.getInstance(RequestUriObjectService.class);
        OpenIDConnectClientConfig config = provider("roRef");
        String reference = service.createRequestObjectReference(config);
        // The reference is expected to be exactly 27 characters long.
        assertEquals(27, reference.length());
        // The stored object is expected to be string-equal to a fresh one built from the same
        // configuration.
        assertEquals(service.createRequestObject(config, REALM), service.getRequestObjectFromReference(reference, REALM));
        assertThrows(RequestObjectNotFoundException.class,
                () -> service.getRequestObjectFromReference("unknown", REALM));
        try {
            // Three minutes on, the stored reference is expected to be gone; the finally block
            // restores the clock so later tests are not skewed.
            Time.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(3)));
            assertThrows(RequestObjectNotFoundException.class,
                    () -> service.getRequestObjectFromReference(reference, REALM));
        } finally {
            Time.setClock(Clock.systemUTC());
        }
    }

    @Test
    void fetchesAndCachesRequestUris() throws Exception {
        // A 512-character path makes a URI that is registered yet rejected as not valid.
        String longUri = uri("/" + "a".repeat(512));
        // The registered list also holds an ftp URI and an upper-case HTTP scheme, so the scheme
        // check is reached even though both are registered.
        AMIdentity.create(REALM, "ruClient", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of(CLIENT_SECRET), "com.braledex.openam.oauth2provider.requestUris",
                Set.of(uri("/ro"), uri("/redirect"), uri("/error"), uri("/empty"), uri("/text"), uri("/none"),
                        longUri, "ftp://127.0.0.1/ro", "HTTP://127.0.0.1/ro")));
        RequestUrisCache cache = injector.getInstance(RequestUrisCacheService.class).getCache("ruClient", REALM);
        OAuth2Request request = new OAuth2Request(REALM, Map.of());
        // A snapshot taken before fetching. The two "#one" fetches must add one hit and "#two" a
        // second, so the fragment is part of the cache key. The registration, which has no
        // fragment, still matches.
        int hits = HITS.get();
        SignedJwt jwt = cache.getJWTFromRequestUri(request, uri("/ro#one"));
        assertEquals("ruClient", jwt.getClaimsSet().get("client_id").asString());
        assertEquals(jwt, cache.getJWTFromRequestUri(request, uri("/ro#one")));
        assertEquals(hits + 1, HITS.get());
        cache.getJWTFromRequestUri(request, uri("/ro#two"));
        assertEquals(hits + 2, HITS.get());

        // Each URI is mapped to the exact message expected from its refusal, covering an
        // unregistered URI, a bad length, bad schemes, a redirect, status 500, an empty body, and
        // a non-JWT body.
        Map<String, String> refusals = Map.of(uri("/other"), "require_request_uri_registration is enabled. Request uri '"
                + uri("/other") + "' must be pre-registered.", longUri, "Request URI '" + longUri + "' not valid.",
                "ftp://127.0.0.1/ro", "Request URI scheme must be either HTTP or HTTPS.",
                "HTTP://127.0.0.1/ro", "Request URI scheme must be either HTTP or HTTPS.",
                uri("/redirect"), "Redirects not permitted",
                uri("/error"), "Request uri returned invalid status code: 500",
                uri("/empty"), "Request uri returned invalid response",
                uri("/text"), "Failed to get request URI '" + uri("/text") + "' content.");
        refusals.forEach((uri, message) -> assertEquals(message, assertThrows(InvalidRequestParameterException.class,
                () -> cache.getJWTFromRequestUri(request, uri)).getMessage()));
        // The /none token is expected to be refused at the signature step.
        assertTrue(assertThrows(InvalidRequestParameterException.class,
                () -> cache.getJWTFromRequestUri(request, uri("/none"))).getMessage().startsWith("Can't verify"));
        // A client that does not exist is rejected when its cache is requested.
        assertThrows(InvalidClientException.class,
                () -> injector.getInstance(RequestUrisCacheService.class).getCache("nobody", REALM));
    }

    @Test
    void cachesFollowChangesToTheClientsRegistration() throws Exception {
        Map<String, Set<String>> attributes = new HashMap<>(Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of(CLIENT_SECRET), "com.braledex.openam.oauth2provider.requestUris",
                Set.of(uri("/ro"))));
        AMIdentity.create(REALM, "ruChanging", IdType.AGENT, attributes);
        RequestUrisCacheService service = injector.getInstance(RequestUrisCacheService.class);
        RequestUrisCache cache = service.getCache("ruChanging", REALM);
        OAuth2Request request = new OAuth2Request(REALM, Map.of());
        cache.getJWTFromRequestUri(request, uri("/ro"));

        // Re-creating the identity under the same name with a new list changes what the existing
        // cache object accepts: /new now works, and the old /ro is refused.
        attributes.put("com.braledex.openam.oauth2provider.requestUris", Set.of(uri("/new")));
        AMIdentity client = AMIdentity.create(REALM, "ruChanging", IdType.AGENT, attributes);
        assertEquals("ruClient", cache.getJWTFromRequestUri(request, uri("/new")).getClaimsSet().get("client_id")
                .asString());
        assertThrows(InvalidRequestParameterException.class, () -> cache.getJWTFromRequestUri(request, uri("/ro")));

        // After a delete and re-create, the service is expected to hand out a new cache instance
        // rather than the old one.
        client.delete();
        AMIdentity.create(REALM, "ruChanging", IdType.AGENT, attributes);
        assertNotSame(cache, service.getCache("ruChanging", REALM));
    }
}
