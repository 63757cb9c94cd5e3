/*
 * Checks social identity provider support for a realm. It covers listing and mapping configured
 * providers, building client authentication filters for the token endpoint, and presenting the
 * realm certificate over mutual TLS. It also covers reading a provider JWKS as encryption secrets,
 * caching HTTP handlers per realm, publishing relying-party keys and installing the plugin. setUp
 * builds the Guice injector and the "/socialIdp" organization config that provider() adds
 * sub-configs to. It also generates an RSA key pair and starts a local HTTP server whose JWKS
 * holds an EC key and then that RSA key. Tests share that config, so every provider is given a
 * distinct name.
 */
package org.braledex.openam.social.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.oauth2.EncryptedPrivateKeyJwtClientAuthenticationFilter;
import org.braledex.http.oauth2.PrivateKeyJwtClientAuthenticationFilter;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.OAuthConfigException;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth.clients.facebook.FacebookClientConfiguration;
import org.braledex.oauth.clients.oidc.OpenIDConnectClientConfiguration;
import org.braledex.oauth.clients.twitter.TwitterClientConfiguration;
import org.braledex.oauth.clients.vk.VKClientConfiguration;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.plugins.PluginException;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.platform.PlatformModule;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.services.context.Context;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SocialIdpTest {

    private static final Realm REALM = Realms.create("/socialIdp");
    private static Injector injector;
    private static ServiceConfig realmConfig;
    /**
     * Serves the JWKS built in setUp; jwksUri builds its address from the port this server was
     * given.
     */
    private static HttpServer jwksServer;
    /**
     * Its public key is the RSA entry in the JWKS. The mTLS test also uses this pair as the TLS
     * server's key.
     */
    private static KeyPair providerKeys;

    @BeforeAll
    static void setUp() throws Exception {
        injector = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        // Creates the realm's provider config empty; provider() adds one sub-config per provider.
        realmConfig = new ServiceConfigManager("SocialIdentityProviders", null)
                .createOrganizationConfig(REALM.asPath(), Map.of());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        providerKeys = generator.generateKeyPair();
        KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC");
        ecGenerator.initialize(256);
        // An EC key first: the RSA encryption algorithms must still pick the RSA key.
        byte[] jwks = ("{\"keys\":[" + new ECKey.Builder(Curve.P_256, (ECPublicKey) ecGenerator.generateKeyPair()
                .getPublic()).keyUse(KeyUse.ENCRYPTION).build().toJSONString() + "," + new RSAKey.Builder(
                (RSAPublicKey) providerKeys.getPublic()).keyUse(KeyUse.ENCRYPTION).keyID("provider-enc").build()
                .toJSONString() + "]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port.
        jwksServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jwksServer.createContext("/jwks", exchange -> {
            // The content length is the byte count of the UTF-8 JSON, not its character count.
            exchange.sendResponseHeaders(200, jwks.length);
            exchange.getResponseBody().write(jwks);
            exchange.close();
        });
        jwksServer.start();
    }

    @AfterAll
    static void tearDown() {
        jwksServer.stop(0);
    }

    /**
     * Attributes come as name, value pairs, each value wrapped in a one-element set. For example
     * ("enabled", "false") becomes {enabled=[false]}. The return value is looked up again through
     * SocialIdentityProviders, so it is null when the provider is not listed.
     */
    private static OAuthClientConfig provider(String type, String name, String... attributes) throws Exception {
        Map<String, Set<String>> values = new HashMap<>();
        for (int i = 0; i < attributes.length; i += 2) {
            values.put(attributes[i], Set.of(attributes[i + 1]));
        }
        realmConfig.addSubConfig(name, type, values);
        return injector.getInstance(SocialIdentityProviders.class).getProviders(REALM).get(name);
    }

    private static OAuth2ClientConfig client(String name, String method, String... attributes) throws Exception {
        // Appends four fixed pairs after the caller's: client id (name + "-id"), secret "s3cret",
        // token endpoint and the method. So client("post", ...) yields client id "post-id".
        String[] all = Arrays.copyOf(attributes, attributes.length + 8);
        System.arraycopy(new String[] {"clientId", name + "-id", "clientSecret", "s3cret",
            "tokenEndpoint", "https://idp.example/token", "clientAuthenticationMethod", method},
                0, all, attributes.length, 8);
        return (OAuth2ClientConfig) provider("oauth2Config", name, all);
    }

    /**
     * The terminal handler answers 200 without looking at the request. The request is returned so
     * callers can inspect what the filter added to it.
     */
    private static Request send(Filter filter) throws Exception {
        Request request = new Request();
        request.getEntity().setForm(new Form().add("grant_type", "authorization_code"));
        Response response = filter.filter(new Context(), request,
                (context, sent) -> Response.newResponsePromise(new Response(Status.OK))).getOrThrow();
        assertEquals(Status.OK, response.getStatus());
        return request;
    }

    /**
     * First value of the named form field; this throws if the filter did not add the field.
     */
    private static String field(Request request, String name) throws Exception {
        return request.getEntity().getFormAsync().getOrThrow().get(name).get(0);
    }

    private String jwksUri() {
        return "http://127.0.0.1:" + jwksServer.getAddress().getPort() + "/jwks";
    }

    @Test
    void listsEnabledProvidersOfEveryType() throws Exception {
        // Three providers of three types; only "off" is disabled.
        provider("oidcConfig", "corp", "clientId", "corp-id");
        provider("facebookConfig", "fb");
        provider("googleConfig", "off", "enabled", "false");
        SocialIdentityProviders providers = injector.getInstance(SocialIdentityProviders.class);

        Map<String, OAuthClientConfig> listed = providers.getProviders(REALM);
        assertTrue(listed.get("corp") instanceof OpenIDConnectClientConfig);
        assertTrue(listed.get("fb") instanceof FacebookClientConfig);
        assertTrue(!listed.containsKey("off"));
        // A realm with no provider config lists nothing rather than failing.
        assertEquals(Map.of(), providers.getProviders(Realms.create("/socialIdpNone")));

        // Stub config whose enabled method returns true and whose other methods all return "same".
        OAuthClientConfig same = (OAuthClientConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OAuthClientConfig.class}, (p, m, a) -> m.getName().equals("enabled") ? (Object) true : "same");
        // Two ids that resolve to the very same config object.
        Multiple<OAuthClientConfig> twice = new Multiple<>() {
            public Set<String> idSet() {
                return Set.of("a", "b");
            }

            public OAuthClientConfig get(String id) {
                return same;
            }
        };
        // Stub service config whose every method returns the two-entry set above.
        SocialIdentityProvidersConfig.ServiceConfig duplicates = (SocialIdentityProvidersConfig.ServiceConfig)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {SocialIdentityProvidersConfig.ServiceConfig.class}, (p, m, a) -> twice);
        // Built directly with a lookup that returns the stub for any realm. Listing fails with
        // IllegalStateException because of the duplicate entries.
        assertThrows(IllegalStateException.class,
                () -> new SocialIdentityProviders(realm -> Optional.of(duplicates)).getProviders(REALM));
    }

    @Test
    void mapsProvidersToClientConfigurations() throws Exception {
        SocialIdpConfigMapper mapper = injector.getInstance(SocialIdpConfigMapper.class);
        // The redirectURI attribute surfaces as a redirectUri value and the scopes attribute as a
        // scope list.
        OpenIDConnectClientConfiguration oidc = mapper.map(REALM, provider("oidcConfig", "mapOidc",
                "clientId", "oidc-id", "clientSecret", "pw", "redirectURI", "https://am.example/cb",
                "scopes", "openid", "issuer", "https://idp.example", "tokenEndpoint", "https://idp.example/token"));
        assertEquals("oidc-id", oidc.get("clientId"));
        assertEquals("https://am.example/cb", oidc.get("redirectUri").toString());
        assertEquals(List.of("openid"), oidc.get("scope"));
        assertEquals("https://idp.example", oidc.get("issuer"));
        assertEquals("https://idp.example/token", oidc.get("tokenEndpoint"));
        OAuthClientConfiguration facebook = mapper.map(REALM, provider("facebookConfig", "mapFb",
                "clientId", "fb-id", "clientSecret", "pw", "redirectURI", "https://am.example/cb"));
        assertTrue(facebook instanceof FacebookClientConfiguration);
        // Facebook is given these scopes although none were configured.
        assertEquals(List.of("email", "user_birthday"), facebook.get("scope"));
        VKClientConfiguration vk = mapper.map(REALM, provider("vkConfig", "mapVk",
                "clientId", "vk-id", "clientSecret", "pw", "redirectURI", "https://am.example/cb"));
        // The VK mapping fills in an API version that is not among the attributes.
        assertEquals("5.73", vk.get("apiVersion"));
        TwitterClientConfiguration twitter = mapper.map(REALM, provider("twitterConfig", "mapTw",
                "clientId", "tw-id", "clientSecret", "pw", "redirectURI", "https://am.example/cb"));
        assertEquals("pw", twitter.get("clientSecret"));
        // The Twitter request-token endpoint is filled in without being configured.
        assertEquals("https://api.twitter.com/oauth/request_token", twitter.get("requestTokenEndpoint"));

        OAuthClientConfig noSecret = provider("oauth2Config", "mapNoSecret", "clientId", "x",
                "redirectURI", "https://am.example/cb");
        // A generic OAuth2 provider without a client secret fails to map.
        assertThrows(OAuthConfigException.class, () -> mapper.map(REALM, noSecret));
    }

    @Test
    void filtersAuthenticateTheClientAtTheTokenEndpoint() throws Exception {
        ClientAuthenticationFilterFactory factory = injector.getInstance(ClientAuthenticationFilterFactory.class);
        // With CLIENT_SECRET_POST both the id and the secret go into the request form.
        Request post = send(factory.create(REALM, client("post", "CLIENT_SECRET_POST")));
        assertEquals("post-id", field(post, "client_id"));
        assertEquals("s3cret", field(post, "client_secret"));
        Request basic = send(factory.create(REALM, client("basic", "CLIENT_SECRET_BASIC")));
        // With CLIENT_SECRET_BASIC the id and secret travel in an HTTP Basic Authorization header
        // instead.
        assertEquals("Basic YmFzaWMtaWQ6czNjcmV0", basic.getHeaders().get("Authorization").getFirstValue());
        // With TLS_CLIENT_AUTH only the client id goes into the form; the secret is not sent.
        assertEquals("mtls-id", field(send(factory.create(REALM, client("mtls", "TLS_CLIENT_AUTH"))), "client_id"));
        assertTrue(factory.create(REALM, client("pkjwt", "PRIVATE_KEY_JWT", "jwtSigningAlgorithm", "RS256"))
                instanceof PrivateKeyJwtClientAuthenticationFilter);
        // The encrypted variant needs a JWKS URI to find the provider's encryption key; without
        // one, create throws OAuthException.
        assertTrue(factory.create(REALM, client("epkjwt", "ENCRYPTED_PRIVATE_KEY_JWT", "jwksUriEndpoint", jwksUri(),
                "jwtEncryptionAlgorithm", "RSA-OAEP-256", "jwtEncryptionMethod", "A128GCM"))
                instanceof EncryptedPrivateKeyJwtClientAuthenticationFilter);
        OAuth2ClientConfig noJwks = client("epkjwtNoJwks", "ENCRYPTED_PRIVATE_KEY_JWT",
                "jwtEncryptionAlgorithm", "RSA-OAEP-256", "jwtEncryptionMethod", "A128GCM");
        assertThrows(OAuthException.class, () -> factory.create(REALM, noJwks));
    }

    @Test
    void tokenRequestOverMtlsPresentsTheRealmCertificate() throws Exception {
        // A separate realm so the mTLS handler and secrets are its own.
        Realm realm = Realms.create("/socialIdpMtls");
        // The realm's active mTLS client certificate, which the server should receive.
        X509Certificate realmCertificate = injector.getInstance(Secrets.class).getRealmSecrets(realm)
                .getActiveSecret(OAuth2Constants.ClientPurpose.MTLS_CLIENT_AUTHN).getOrThrow().getCertificate().get();
        X500Name host = new X500Name("CN=127.0.0.1");
        X509Certificate serverCertificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(host, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis()
                        + 60_000), host, providerKeys.getPublic()).addExtension(Extension.subjectAlternativeName,
                        false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(providerKeys.getPrivate())));
        char[] password = "changeit".toCharArray();
        // One PKCS12 store serves the server as key and trust material, so the server trusts the
        // realm certificate. It is also written out below as the client's trust store.
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before entries can be set; null loads an empty one.
        store.load(null, null);
        store.setKeyEntry("server", providerKeys.getPrivate(), password, new Certificate[] {serverCertificate});
        store.setCertificateEntry("realm", realmCertificate);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                // needClientAuth makes the handshake fail unless the client presents a
                // certificate.
                ssl.setNeedClientAuth(true);
                parameters.setSSLParameters(ssl);
            }
        });
        List<Certificate> seen = new ArrayList<>();
        server.createContext("/token", exchange -> {
            // Records the certificates the client presented, for the final assertion.
            seen.addAll(List.of(((HttpsExchange) exchange).getSSLSession().getPeerCertificates()));
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The client trusts the server through the JVM's trust store, read when the realm's handler is made.
        Path trustStore = Files.createTempFile("socialIdpTrust", ".p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            store.store(out, password);
        }
        // Set only while the handler is made, then cleared and the file deleted in finally, so
        // later tests do not inherit this trust store.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Handler handler;
        try {
            handler = injector.getInstance(RealmBasedHttpClientHandlerFactory.class).create(realm);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            Files.delete(trustStore);
        }
        Request request = new Request().setMethod("POST")
                .setUri(URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/token"));
        request.getEntity().setForm(new Form().add("grant_type", "authorization_code"));
        // Unlike send(), this passes the realm's real handler, so the request goes out over TLS to
        // the local server.
        Response response = injector.getInstance(ClientAuthenticationFilterFactory.class)
                .create(realm, client("mtlsToken", "TLS_CLIENT_AUTH")).filter(new Context(), request, handler)
                .getOrThrow();
        server.stop(0);

        assertEquals(200, response.getStatus().getCode());
        // The server saw exactly one certificate, the realm's.
        assertEquals(List.of(realmCertificate), seen);
    }

    @Test
    void loadsTheProviderJwksAsEncryptionSecrets() throws Exception {
        SocialIdpJwksSecretsProvider jwks = injector.getInstance(SocialIdpJwksSecretsProvider.class);
        // The EC key comes first in the JWKS, yet RSA-OAEP-256 must resolve to the RSA key.
        CryptoKey key = jwks.getSecretProvider(client("jwks", "PRIVATE_KEY_JWT", "jwksUriEndpoint", jwksUri(),
                "jwtEncryptionAlgorithm", "RSA-OAEP-256")).get()
                .getActiveSecret(OAuth2Constants.ClientPurpose.AM_RELYING_PARTY_JWT_ENCRYPTION).getOrThrow();
        assertEquals(providerKeys.getPublic(), key.getPublicKey().get());
        // No provider is given for algorithm "none", or when no JWKS URI is configured.
        assertEquals(Optional.empty(), jwks.getSecretProvider(client("jwksNone", "PRIVATE_KEY_JWT",
                "jwksUriEndpoint", jwksUri(), "jwtEncryptionAlgorithm", "none")));
        assertEquals(Optional.empty(), jwks.getSecretProvider(client("jwksBlank", "PRIVATE_KEY_JWT",
                "jwtEncryptionAlgorithm", "RSA-OAEP-256")));
    }

    @Test
    void keepsOneHttpHandlerPerRealm() {
        RealmBasedHttpClientHandlerFactory handlers = injector.getInstance(RealmBasedHttpClientHandlerFactory.class);
        // The same handler comes back even from a second injector lookup and a separately created
        // Realm with the same path.
        assertSame(handlers.create(REALM), injector.getInstance(RealmBasedHttpClientHandlerFactory.class)
                .create(Realms.create("/socialIdp")));
        // A different realm gets a different handler.
        assertNotSame(handlers.create(REALM), handlers.create(Realm.root()));
    }

    @Test
    void publishesTheRelyingPartyKeys() throws Exception {
        List<JWK> keys = injector.getInstance(OpenIdConnectRelyingPartySettings.class)
                .getJWKSet(new OAuth2Request(REALM, Map.of())).getJWKsAsList();
        Secrets secrets = injector.getInstance(Secrets.class);
        // Three keys are published. The first is for encryption and carries the stable id of the
        // realm's active ID-token encryption secret. The second is for signing, and the third has
        // no use set.
        assertEquals(3, keys.size());
        assertEquals("enc", keys.get(0).getUse());
        assertEquals(secrets.getRealmSecrets(REALM).getActiveSecret(
                OAuth2Constants.ClientPurpose.RP_ID_TOKEN_ENCRYPTION).getOrThrow().getStableId(), keys.get(0).getKeyId());
        assertEquals("sig", keys.get(1).getUse());
        assertEquals(null, keys.get(2).getUse());
    }

    @Test
    void pluginInstallsTheRootConfig() throws Exception {
        SocialProviderPlugin plugin = injector.getInstance(SocialProviderPlugin.class);
        // Install sets "enabled" to "true" in the root organization config; a second install
        // throws PluginException.
        plugin.onInstall();
        assertEquals(Set.of("true"), new ServiceConfigManager("SocialIdentityProviders", null)
                .getOrganizationConfig("/", null, null).getAttributes().get("enabled"));
        assertThrows(PluginException.class, plugin::onInstall);
    }
}
