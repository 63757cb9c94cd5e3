/*
 * Runs a fixed sequence of jobs against one Guice injector. Most jobs build their own realm,
 * clients and users through the service-configuration and identity APIs, then call OAuth2, OpenID
 * Connect, CIBA, SSO or macaroon services and print what comes back. main sets the server and
 * cookie system properties, builds the injector once and passes it to each job in turn. The jobs
 * share JVM-wide state: system properties set by one job stay set for every later one, and
 * grantSetTokens switches the global token storage scheme and sets it back before it returns.
 * Three jobs start a loopback HttpServer to act as the remote party, and the helpers tokenRequest,
 * grantSetRequest and exchangeSubjectToken build requests and tokens that several jobs reuse.
 */
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.servlet.http.Cookie;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.net.httpserver.HttpServer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.macaroons.Macaroon;
import org.braledex.macaroons.SerializationFormat;
import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.DeviceCode;
import org.braledex.oauth2.core.DeviceUserVerificationCodePair;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantTypeHandler;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.StatefulAccessToken;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.InvalidRequestParameterException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeGrantTypeHandler;
import org.braledex.oauth2.restlet.OAuth2ChfException;
import org.braledex.oauth2.restlet.remoteconsent.RemoteConsentServicePlugin;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.rest.authn.RestAuthenticationHandler;
import org.braledex.openam.http.ServletMessages;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.ciba.BackChannelAuthnService;
import org.braledex.openam.oauth2.ciba.BackChannelResponse;
import org.braledex.openam.oauth2.ciba.BackChannelSession;
import org.braledex.openam.oauth2.ciba.exceptions.AuthorizationPendingException;
import org.braledex.openam.oauth2.ciba.exceptions.SlowDownException;
import org.braledex.openam.oauth2.remoteconsent.RemoteConsentAgentChoiceValues;
import org.braledex.openam.oauth2.remoteconsent.RemoteConsentAgentConfigStore;
import org.braledex.openam.oauth2.remoteconsent.RemoteConsentAgentConfiguration;
import org.braledex.openam.oauth2.requesturis.RequestUriObjectService;
import org.braledex.openam.oauth2.requesturis.RequestUrisCache;
import org.braledex.openam.oauth2.requesturis.RequestUrisCacheService;
import org.braledex.openam.oauth2.sso.ClientCredentialsSsoToken;
import org.braledex.openam.oauth2.sso.OAuthSsoProviderPlugin;
import org.braledex.openam.oauth2.sso.ResourceOwnerSsoToken;
import org.braledex.openam.oauth2.token.DeviceCodeStore;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.validation.EncryptionMethodValidator;
import org.braledex.openam.oauth2.validation.JweAlgorithmValidator;
import org.braledex.openam.oauth2.validation.URISchemaValidator;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.scripting.service.ScriptingServiceFactory;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;
import org.braledex.openam.social.idp.OAuth2ClientConfig;
import org.braledex.openam.social.idp.OAuthClientConfig;
import org.braledex.openam.social.idp.OpenIDConnectClientConfig;
import org.braledex.openam.social.idp.OpenIdConnectRelyingPartySettings;
import org.braledex.openam.social.idp.RealmBasedHttpClientHandlerFactory;
import org.braledex.openam.social.idp.SocialIdentityProviders;
import org.braledex.openam.social.idp.SocialIdpConfigMapper;
import org.braledex.openam.social.idp.SocialIdpJwksSecretsProvider;
import org.braledex.openam.social.idp.SocialProviderPlugin;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.openidconnect.backchannel.BackChannelClientSubscriber;
import org.braledex.openidconnect.backchannel.BackChannelSessionEndListener;
import org.braledex.platform.PlatformModule;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Pair;

/** Plays the host's part: creates the injector from the module's and the stand-ins' bindings and runs each job. */
public class Example {

    /**
     * Runs the jobs strictly in this order. An exception from any job ends main, so the jobs after
     * it never run. The jobs after grantSetTokens rely on it having put the storage scheme back to
     * the one-to-one model.
     */
    public static void main(String[] args) throws Exception {
        // The host's server settings: its URL (the OAuth2 issuer) and its session cookie.
        System.setProperty("com.iplanet.am.server.protocol", "https");
        System.setProperty("com.iplanet.am.server.host", "am.example.com");
        System.setProperty("com.iplanet.am.server.port", "443");
        System.setProperty("com.iplanet.am.cookie.name", "iPlanetDirectoryPro");
        // Both modules go into one injector, so every job resolves its services from the same
        // bindings. Anything bound as a singleton is one shared instance across all jobs.
        Injector injector = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        // Runs first and sets a JWE allow-list system property that is never cleared, so every
        // later job runs with that property in place.
        configValidators(injector);
        errorResponses();
        socialIdentityProviders(injector);
        statefulTokens(injector);
        statelessTokens(injector);
        grantSetTokens(injector);
        deviceCodes(injector);
        idTokens(injector);
        tokenExchange(injector);
        backChannelAuthentication(injector);
        requestObjects(injector);
        ssoTokens(injector);
        remoteConsent(injector);
        backChannelLogout(injector);
        macaroonTokens(injector);
    }

    /**
     * Passes each candidate value to a validator on its own, wrapped in a one-element set, and
     * prints whatever validate returns for it. Testing values separately keeps one rejected entry
     * from hiding the result of another.
     */
    static void configValidators(Injector injector) {
        System.out.println("== Config validators");
        EncryptionMethodValidator methods = injector.getInstance(EncryptionMethodValidator.class);
        for (String value : new String[] {"A128CBC-HS256", "none", "bogus"}) {
            System.out.println("encryption method " + value + ": " + methods.validate(Set.of(value)));
        }
        // Set before the validator is fetched from the injector, so the allow list is in place
        // whenever the validator reads it. With only RSA-OAEP-256 listed, the two printed results
        // below can be compared against that single entry.
        System.setProperty("openam.oauth2.client.jwt.encryption.algorithm.allow.list", "RSA-OAEP-256");
        JweAlgorithmValidator algorithms = injector.getInstance(JweAlgorithmValidator.class);
        for (String value : new String[] {"RSA-OAEP-256", "RSA1_5"}) {
            System.out.println("JWE algorithm " + value + " (allow list RSA-OAEP-256): " + algorithms.validate(Set.of(value)));
        }
        // One absolute https URI and one bare path, each checked separately.
        URISchemaValidator uris = injector.getInstance(URISchemaValidator.class);
        for (String value : new String[] {"https://client.example/cb", "/cb"}) {
            System.out.println("URI " + value + ": " + uris.validate(Set.of(value)));
        }
    }

    /**
     * Turns two OAuth2 exceptions into their HTTP form for the same request and prints every field
     * of the result. No injector is needed, because the exceptions and the request are built
     * directly.
     */
    static void errorResponses() {
        System.out.println("== OAuth2 error responses");
        // The request carries a redirect_uri and a state that holds a double quote and angle
        // brackets. The printed state and redirect_uri show how these parameters reach the error
        // response.
        OAuth2Request request = new OAuth2Request(Realm.root(),
                Map.of("redirect_uri", "https://client.example/cb", "state", "a\"<b>"));
        // One exception is built without a message and one with a message, so the printed messages
        // cover both cases.
        for (OAuth2Exception e : new OAuth2Exception[] {new InvalidGrantException(), new ServerException("Store down")}) {
            OAuth2ChfException chf = e.toChfException(request);
            System.out.println(chf.getStatusCode() + " " + chf.getError() + " \"" + chf.getMessage() + "\" redirect_uri="
                    + chf.getRedirectUri() + " state=" + chf.getState() + " in " + chf.getParameterLocation());
        }
    }

    /**
     * Publishes an RSA encryption key from a local JWKS endpoint and configures two social
     * providers in a new realm. It then maps each provider to a client configuration and resolves
     * the corp provider's encryption key through that endpoint. It also checks the per-realm HTTP
     * handler, lists the relying-party JWKs and runs the plug-in install hook. The JWKS server
     * must stay up until the key lookup has finished, which is why it is stopped right after that
     * lookup.
     */
    static void socialIdentityProviders(Injector injector) throws Exception {
        System.out.println("== Social identity providers");
        Realm realm = Realms.create("/social");
        // Only the public half of the 2048-bit pair is kept. It is published in the JWKS and later
        // compared with the key the provider lookup returns.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey providerKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        // The JWKS document holds exactly one key, marked for encryption with key ID idp-enc. It
        // is turned into bytes once, so the handler can send a fixed length on every request.
        byte[] jwks = ("{\"keys\":[" + new RSAKey.Builder(providerKey).keyUse(KeyUse.ENCRYPTION).keyID("idp-enc")
                .build().toJSONString() + "]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the operating system pick a free port, and backlog 0 takes the system
        // default. Binding to loopback keeps the server reachable only from this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jwks", exchange -> {
            // The exact byte count has to be sent before the body is written; close then ends the
            // exchange.
            exchange.sendResponseHeaders(200, jwks.length);
            exchange.getResponseBody().write(jwks);
            exchange.close();
        });
        server.start();
        // Built from the port that was actually bound, which is only known after start.
        String jwksUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/jwks";
        // Creates an empty organization config for the realm. The two providers below are added
        // under it as sub-configs.
        ServiceConfig config = new ServiceConfigManager("SocialIdentityProviders", null)
                .createOrganizationConfig(realm.asPath(), Map.of());
        // corp is an OpenID Connect provider. It authenticates with a private-key JWT signed RS256
        // and points at the local JWKS URI, with RSA-OAEP-256 as its JWT encryption algorithm. It
        // has no client secret.
        config.addSubConfig("corp", "oidcConfig", Map.of("clientId", Set.of("corp-client"),
                "redirectURI", Set.of("https://am.example/oauth2/callback"), "scopes", Set.of("openid"),
                "issuer", Set.of("https://idp.corp.example"), "tokenEndpoint", Set.of("https://idp.corp.example/token"),
                "clientAuthenticationMethod", Set.of("PRIVATE_KEY_JWT"), "jwtSigningAlgorithm", Set.of("RS256"),
                "jwksUriEndpoint", Set.of(jwksUri), "jwtEncryptionAlgorithm", Set.of("RSA-OAEP-256")));
        // facebook has only a client ID, a secret and a redirect URI, under a different sub-config
        // type from corp.
        config.addSubConfig("facebook", "facebookConfig", Map.of("clientId", Set.of("fb-client"),
                "clientSecret", Set.of("fb-secret"), "redirectURI", Set.of("https://am.example/oauth2/callback")));

        Map<String, OAuthClientConfig> providers = injector.getInstance(SocialIdentityProviders.class)
                .getProviders(realm);
        // TreeSet sorts the provider names, so the output order does not depend on the map's
        // iteration order.
        System.out.println("providers in " + realm.asPath() + ": " + new TreeSet<>(providers.keySet()));
        SocialIdpConfigMapper mapper = injector.getInstance(SocialIdpConfigMapper.class);
        for (String name : new TreeSet<>(providers.keySet())) {
            // Maps each provider config to a client configuration. Its class name, fields and
            // authentication filter class are printed, which shows how the two providers differ.
            OAuthClientConfiguration client = mapper.map(realm, providers.get(name));
            System.out.println(name + " -> " + client.getClass().getSimpleName() + " clientId=" + client.get("clientId")
                    + " tokenEndpoint=" + client.get("tokenEndpoint") + " scope=" + client.get("scope")
                    + " redirectUri=" + client.get("redirectUri"));
            // getClass throws NullPointerException if the mapped client has no
            // clientAuthenticationFilter entry.
            System.out.println("  client authentication: "
                    + client.get("clientAuthenticationFilter").getClass().getSimpleName());
        }
        // This chain gets a secret provider for the corp config and unwraps its Optional with get,
        // which throws NoSuchElementException when empty. It then takes the active relying-party
        // encryption secret and unwraps it with getOrThrow. It has to run while the server is
        // still up, because corp's JWKS URI points at that server.
        CryptoKey idpKey = injector.getInstance(SocialIdpJwksSecretsProvider.class)
                .getSecretProvider((OAuth2ClientConfig) providers.get("corp")).get()
                .getActiveSecret(OAuth2Constants.ClientPurpose.AM_RELYING_PARTY_JWT_ENCRYPTION).getOrThrow();
        // Prints whether the key the lookup produced equals the one published at the JWKS URI.
        System.out.println("corp JWKS encryption key " + idpKey.getStableId() + " from " + jwksUri + " matches: "
                + providerKey.equals(idpKey.getPublicKey().get()));
        // Stops at once, without a grace period for exchanges still in progress. No later step in
        // this job uses the JWKS URI.
        server.stop(0);
        RealmBasedHttpClientHandlerFactory handlers = injector.getInstance(RealmBasedHttpClientHandlerFactory.class);
        // == compares references, so true means both calls returned the very same handler object
        // for this realm.
        System.out.println("HTTP handler per realm, same on second call: " + (handlers.create(realm) == handlers.create(realm)));
        // An OAuth2Request with only the realm and no parameters is enough for this lookup.
        JWKSet rpKeys = injector.getInstance(OpenIdConnectRelyingPartySettings.class)
                .getJWKSet(new OAuth2Request(realm, Map.of()));
        for (JWK jwk : rpKeys.getJWKsAsList()) {
            System.out.println("relying-party JWK kty=" + jwk.getKeyType() + " use=" + jwk.getUse() + " kid=" + jwk.getKeyId());
        }
        // The root organization config is printed after onInstall, so whatever the install step
        // left at / becomes visible.
        SocialProviderPlugin plugin = injector.getInstance(SocialProviderPlugin.class);
        plugin.onInstall();
        System.out.println("plug-in " + plugin.getPluginVersion() + " installed, root config: " + new ServiceConfigManager(
                "SocialIdentityProviders", null).getOrganizationConfig("/", null, null).getAttributes());
    }

    /**
     * Configures CIBA timing for a new realm, registers an authentication tree and starts a
     * back-channel session for a user. It then polls the status three times: one interval after
     * start, again at once, and one interval after the user is approved. Each poll builds fresh
     * servlet request and response objects. Only the exception type each poll is expected to raise
     * is caught, and anything else ends the job.
     */
    static void backChannelAuthentication(Injector injector) throws Exception {
        System.out.println("== CIBA back-channel authentication");
        Realm realm = Realms.create("/ciba");
        // Sets the auth_req_id lifetime to 120 and the polling interval to 1. The printed
        // expires_in and interval are read back from the session in seconds.
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "braledex-oauth2-provider-ciba-auth-req-id-lifetime", Set.of("120"),
                "braledex-oauth2-provider-ciba-auth-req-id-polling-interval", Set.of("1")));
        // Registers a tree named cibaTree with a name callback and a polling-wait callback;
        // initiate below refers to it by that name.
        RestAuthenticationHandler.addTree("cibaTree", "NameCallback", "PollingWaitCallback");
        AMIdentity user = AMIdentity.create(realm, "ciba-user", IdType.USER, Map.of());
        BackChannelAuthnService service = injector.getInstance(BackChannelAuthnService.class);
        // The state object holds client_id and scope. The final poll prints the response's state,
        // so it can be compared with this value.
        JsonValue state = JsonValue.json(JsonValue.object(JsonValue.field("client_id", "ciba-client"),
                JsonValue.field("scope", "openid profile")));
        BackChannelSession session = service.initiate("cibaTree", user.getName(), realm.asPath(), state,
                ServletMessages.request(Map.of(), Map.of()), ServletMessages.response());
        System.out.println("auth_req_id=" + session.getAuthReqId() + " expires_in=" + session.getExpirationTime()
                .getSeconds() + " interval=" + session.getPollingInterval().getSeconds());
        // Waits one full polling interval before the first poll, so that poll is not early. With
        // an interval of 1 this is 1000 ms.
        Thread.sleep(session.getPollingInterval().toMillis());
        // Only AuthorizationPendingException is caught. If this poll returns normally, nothing is
        // printed.
        try {
            service.statusCheck(session.getAuthReqId(), ServletMessages.request(Map.of(), Map.of()),
                    ServletMessages.response(), realm.asPath());
        } catch (AuthorizationPendingException e) {
            System.out.println("first poll: " + e.getError());
        }
        // This poll follows the previous one at once, without waiting an interval, and only
        // SlowDownException is caught.
        try {
            service.statusCheck(session.getAuthReqId(), ServletMessages.request(Map.of(), Map.of()),
                    ServletMessages.response(), realm.asPath());
        } catch (SlowDownException e) {
            System.out.println("polling again at once: " + e.getError());
        }
        // The level passed here is the value the final poll's printed authLevel can be compared
        // with.
        injector.getInstance(RestAuthenticationHandler.class).approve(user, 1);
        System.out.println("user approved through the authentication stand-in");
        // Waits another interval, so the final poll does not come too soon after the one that drew
        // slow_down.
        Thread.sleep(session.getPollingInterval().toMillis());
        // Not wrapped in a try, so any exception here, including a pending or slow-down one, ends
        // the job.
        BackChannelResponse response = service.statusCheck(session.getAuthReqId(),
                ServletMessages.request(Map.of(), Map.of()), ServletMessages.response(), realm.asPath());
        System.out.println("second poll: principal=" + response.getPrincipalUid() + " authLevel="
                + response.getAuthLevel() + " state=" + response.getState());
    }

    /**
     * Builds a request object for a configured OpenID Connect provider and stores it by reference.
     * It then serves a client's HS256 request object from a local server and reads it through the
     * per-client request_uri cache. A counter of server hits shows when the cache answered without
     * fetching. After the client's registration changes, the old URI is looked up again and is
     * expected to be rejected.
     */
    static void requestObjects(Injector injector) throws Exception {
        System.out.println("== Request objects and request_uri");
        Realm realm = Realms.create("/requestObjects");
        // corpRo carries acr value gold and RS256 signing; the request object built from it is
        // printed below.
        new ServiceConfigManager("SocialIdentityProviders", null).createOrganizationConfig(realm.asPath(), Map.of())
                .addSubConfig("corpRo", "oidcConfig", Map.of("clientId", Set.of("corp-ro-client"),
                        "redirectURI", Set.of("https://am.example/oauth2/callback"), "scopes", Set.of("openid"),
                        "issuer", Set.of("https://idp.corp.example"), "acrValues", Set.of("gold"),
                        "jwtSigningAlgorithm", Set.of("RS256")));
        // The cast throws ClassCastException if the stored provider is of another config type.
        OpenIDConnectClientConfig provider = (OpenIDConnectClientConfig) injector
                .getInstance(SocialIdentityProviders.class).getProviders(realm).get("corpRo");
        RequestUriObjectService requestObjects = injector.getInstance(RequestUriObjectService.class);
        // SignedJWT.parse throws ParseException if the returned string is not a compact JWS.
        SignedJWT requestObject = SignedJWT.parse(requestObjects.createRequestObject(provider, realm));
        System.out.println("request object header " + requestObject.getHeader().toJSONObject());
        System.out.println("request object claims " + requestObject.getJWTClaimsSet().toJSONObject());
        // Stores the request object and returns a reference to it. Reading back by that reference
        // is compared with equals against the parsed object's compact form.
        String reference = requestObjects.createRequestObjectReference(provider);
        System.out.println("stored by reference " + reference + ", read back identical: " + requestObjects
                .getRequestObjectFromReference(reference, realm).equals(requestObject.serialize()));

        // 35 ASCII characters, which is 280 bits. MACSigner needs an HS256 key of at least 256
        // bits, so a secret shorter than 32 bytes would fail when signing.
        String secret = "request-uri-client-secret-32-bytes!";
        // A fixed HS256 request object with client_id, scope and response_type. It is serialized
        // once, and every fetch gets the same bytes.
        SignedJWT served = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
                .claim("client_id", "ru-client").claim("scope", "openid").claim("response_type", "code").build());
        served.sign(new MACSigner(secret));
        byte[] body = served.serialize().getBytes(StandardCharsets.UTF_8);
        // AtomicInteger, because the handler runs on the server's threads while the main thread
        // reads the count.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context / matches every path, so both request.jwt and new.jwt below are served with the
        // same body.
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String requestUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/request.jwt";
        // The client's password is the same string that signed the served object. The only
        // registered request URI is the one the server answers.
        AMIdentity.create(realm, "ru-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of(secret), "com.braledex.openam.oauth2provider.requestUris", Set.of(requestUri)));
        // The cache is per client and realm. It is fetched once and reused across the registration
        // change below.
        RequestUrisCache cache = injector.getInstance(RequestUrisCacheService.class).getCache("ru-client", realm);
        // Both the request parameter and the lookups use the URI with #v1 appended, while the
        // registration holds it without the fragment.
        OAuth2Request request = new OAuth2Request(realm, Map.of("request_uri", requestUri + "#v1"));
        // Runs two identical lookups and prints the fetch count after each. An unchanged count on
        // the second pass shows that result came from the cache, not the server.
        for (int i = 0; i < 2; i++) {
            SignedJwt jwt = cache.getJWTFromRequestUri(request, requestUri + "#v1");
            System.out.println("request_uri " + requestUri + "#v1 -> " + jwt.getClaimsSet().build()
                    + " (server fetches so far: " + fetches.get() + ")");
        }
        // Same server, new path, which the catch-all context also serves.
        String newUri = requestUri.replace("request.jwt", "new.jwt");
        // Creates ru-client again with only newUri registered. The cache obtained earlier is then
        // asked for both the new and the old URI.
        AMIdentity.create(realm, "ru-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of(secret), "com.braledex.openam.oauth2provider.requestUris", Set.of(newUri)));
        System.out.println("registration changed to " + newUri + " -> "
                + cache.getJWTFromRequestUri(request, newUri).getClaimsSet().build());
        // The old URI is no longer registered for the client. Only
        // InvalidRequestParameterException is caught, and its error code and message are printed.
        try {
            cache.getJWTFromRequestUri(request, requestUri + "#v1");
        } catch (InvalidRequestParameterException e) {
            System.out.println("dropped request_uri: " + e.getError() + " " + e.getMessage());
        }
        server.stop(0);
    }

    /**
     * Issues an authorization code, an access token and a refresh token under one grant in a realm
     * using the default one-to-one storage. It reads each back through fresh requests that carry
     * the user's session cookie. It then lists the user's grants, revokes the grant, and checks
     * that the access token can no longer be read.
     */
    static void statefulTokens(Injector injector) throws Exception {
        System.out.println("== Token stores: stateful tokens, one-to-one model");
        Realm realm = Realms.create("/shop");
        // Access tokens live 600 seconds in this realm, and refreshing a token does not issue a
        // new refresh token.
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "braledex-oauth2-provider-access-token-lifetime", Set.of("600"),
                "braledex-oauth2-provider-issue-refresh-token-on-refreshing-token", Set.of("false")));
        AMIdentity.create(realm, "shop-app", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("shop-secret")));
        AMIdentity alice = AMIdentity.create(realm, "alice", IdType.USER, Map.of("cn", Set.of("Alice")));
        // The requests below carry this session's ID as a cookie through tokenRequest. AuthType is
        // set on the session before any of them is built.
        Session session = injector.getInstance(SessionService.class).createSession(alice);
        session.setProperty("AuthType", "DataStore");
        TokenStore store = injector.getInstance(TokenStore.class);
        Set<String> scope = Set.of("openid", "profile");

        // Only this request carries state=xyz. The reads use fresh requests without it, so a state
        // printed later must come from the stored code.
        OAuth2Request request = tokenRequest(realm, session, "state", "xyz");
        Grant grant = store.createGrant("shop-app", alice.getUniversalId(), scope, request,
                TokenStore.CacheStrategy.REQUEST);
        // The redirect URI, nonce n-1, PKCE challenge and method S256 are stored with the code.
        // saveNewAuthorizationCode writes it before it is read back.
        AuthorizationCode code = store.createAuthorizationCode(grant, "https://shop.example/cb", "n-1", request,
                "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", "S256");
        store.saveNewAuthorizationCode(code, request);
        AuthorizationCode readCode = store.readAuthorizationCode(tokenRequest(realm, session), code.getTokenId());
        System.out.println("code " + readCode.getTokenId() + ": client=" + readCode.getClientId() + " owner="
                + readCode.getResourceOwnerId() + " scope=" + new TreeSet<>(readCode.getScope()) + " redirect="
                + readCode.getRedirectUri() + " nonce=" + readCode.getNonce() + " challenge="
                + readCode.getCodeChallengeMethod() + " state=" + readCode.getState());

        // Issue time is in epoch seconds. Dividing the milliseconds by 1000 drops the fraction, so
        // 12,999 ms gives 12 s.
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", null, null,
                request, Time.currentTimeMillis() / 1000, scope, 1);
        store.saveNewAccessToken(accessToken, request);
        RefreshToken refreshToken = store.createRefreshToken(grant, "authorization_code", request, null,
                Time.currentTimeMillis() / 1000, 1);
        store.saveNewRefreshToken(refreshToken, request);
        AccessToken readAccess = store.readAccessToken(tokenRequest(realm, session), accessToken.getTokenId());
        RefreshToken readRefresh = store.readRefreshToken(tokenRequest(realm, session), refreshToken.getTokenId());
        // Takes expiry minus now in ms, then divides by 1000 and truncates. With a 600-second
        // lifetime, 599,950 ms left prints 599.
        System.out.println("access token " + readAccess.getTokenId() + ": scope=" + new TreeSet<>(readAccess.getScope())
                + " expires in " + (readAccess.getExpiryTime() - Time.currentTimeMillis()) / 1000 + " s");
        System.out.println("refresh token " + readRefresh.getTokenId() + ": expires in "
                + (readRefresh.getExpiryTime() - Time.currentTimeMillis()) / 1000 + " s");
        // read resolves the ID without being told which kind of token it is; the printed token
        // name shows what it found.
        System.out.println("introspection of the access token: "
                + store.read(tokenRequest(realm, session), accessToken.getTokenId()).getTokenName());

        // expiryTime is in epoch milliseconds, which Instant.ofEpochMilli turns into a printable
        // instant.
        for (GrantWithExpiry found : store.findAllGrants(realm, alice.getUniversalId())) {
            System.out.println("grant " + found.grant.id + " of " + found.grant.clientId + ": scope="
                    + new TreeSet<>(found.grant.scope) + " expires " + Instant.ofEpochMilli(found.expiryTime));
        }
        store.revokeGrant(tokenRequest(realm, session), realm, grant.id);
        System.out.println("grants after revoking: " + store.findAllGrants(realm, alice.getUniversalId()));
        // Reading a token of the revoked grant is expected to throw InvalidGrantException. Any
        // other exception propagates.
        try {
            store.readAccessToken(tokenRequest(realm, session), accessToken.getTokenId());
        } catch (InvalidGrantException e) {
            System.out.println("reading the revoked access token: " + e.getMessage());
        }
    }

    /**
     * Builds a request whose parameters, and whose servlet request, hold the realm plus the
     * name/value pairs in params. A session cookie is added when session is non-null. params must
     * have an even length, or params[i + 1] throws ArrayIndexOutOfBoundsException.
     */
    static OAuth2Request tokenRequest(Realm realm, Session session, String... params) {
        // A HashMap, because Map.of is immutable. Later pairs overwrite earlier ones, including
        // realm.
        Map<String, String> parameters = new HashMap<>(Map.of("realm", realm.asPath()));
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        // Uses the same name as the cookie-name property set in main. A null session gives an
        // empty cookie array rather than null.
        Cookie[] cookies = session == null ? new Cookie[0]
                : new Cookie[] {new Cookie("iPlanetDirectoryPro", session.getID().toString())};
        // The same map serves as both the request parameters and the servlet request's parameters.
        // No restlet request is attached.
        return new OAuth2Request(realm, parameters, ServletMessages.request(parameters, Map.of(), cookies), null);
    }

    /**
     * Starts the remote-consent plug-in and registers one remote-consent agent in a new realm,
     * with signing and encryption settings. It then lists the agents offered for the realm, loads
     * the agent's configuration and has it build a consent request JWT, whose header and claims
     * are printed.
     */
    static void remoteConsent(Injector injector) throws Exception {
        System.out.println("== Remote consent");
        // Runs the startup hook on the shared injector before any agent exists.
        injector.getInstance(RemoteConsentServicePlugin.class).onStartup();
        Realm realm = Realms.create("/remoteconsent");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of());
        new ServiceConfigManager("AgentService", null).createOrganizationConfig(realm.asPath(), Map.of())
                .addSubConfig("rcs-agent", "RemoteConsentAgent", Map.of());
        // Requests are signed RS256. Responses are signed HS256 and then encrypted with
        // RSA-OAEP-256 and A128GCM. The redirect URL is read back below.
        AMIdentity.create(realm, "rcs-agent", IdType.AGENT, Map.of("AgentType", Set.of("RemoteConsentAgent"),
                "userpassword", Set.of("rcs-agent-secret"),
                "remoteConsentRedirectUrl", Set.of("https://rcs.example.com/consent"),
                "remoteConsentRequestSigningAlgorithm", Set.of("RS256"),
                "remoteConsentResponseSigningAlg", Set.of("HS256"),
                "remoteConsentResponseEncryptionAlgorithm", Set.of("RSA-OAEP-256"),
                "remoteConsentResponseEncryptionMethod", Set.of("A128GCM")));
        // The choice values take the realm under organization_name. Only the keys are printed,
        // which shows which agents are offered.
        System.out.println("agents in " + realm.asPath() + ": " + injector.getInstance(RemoteConsentAgentChoiceValues.class)
                .getChoiceValues(Map.of("organization_name", realm.asPath())).keySet());
        OAuth2Request request = new OAuth2Request(realm, Map.of());
        RemoteConsentAgentConfiguration agent = injector.getInstance(RemoteConsentAgentConfigStore.class)
                .get("rcs-agent", request);
        System.out.println("rcs-agent redirect URL: " + agent.getRemoteConsentRedirectUrl());
        // The arguments are the authorize URL, a session name, the client and user IDs, the
        // client's name and description, three nulls, scope descriptions, a claims JSON string and
        // true.
        Jwt consentRequest = agent.createRemoteConsentRequest(request,
                "https://am.example.com:443/oauth2/remoteconsent/authorize?client_id=rc-client", "rc-session",
                "rc-client", "rc-user", "Sample Client", "A sample client", null, null, null,
                Map.of("openid", "Sign you in", "profile", "Your profile"), "{\"userinfo\":{\"email\":null}}", true);
        System.out.println("consent_request header: " + consentRequest.getHeader().getParameters());
        System.out.println("consent_request claims: " + consentRequest.getClaimsSet());
    }

    /**
     * Turns on stateless tokens for a new realm, issues an access token and a refresh token under
     * an explicitly saved grant, and reads both back from their IDs alone. It then lists the
     * grants, using never for an expiry of -1, and deletes the access token, after which reading
     * it is expected to fail.
     */
    static void statelessTokens(Injector injector) throws Exception {
        System.out.println("== Stateless (JWT) access and refresh tokens");
        Realm realm = Realms.create("/stateless-demo");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(),
                Map.of("statelessTokensEnabled", Set.of("true")));
        AMIdentity.create(realm, "jwt-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("jwt-secret")));
        String owner = AMIdentity.create(realm, "alice", IdType.USER, Map.of("cn", Set.of("Alice")))
                .getUniversalId();
        TokenStore store = injector.getInstance(TokenStore.class);
        // One immutable parameter map serves every request in this job.
        Map<String, String> params = Map.of("realm", realm.asPath());
        OAuth2Request request = new OAuth2Request(realm, params);
        Grant grant = store.createGrant("jwt-client", owner, Set.of("profile"), request,
                TokenStore.CacheStrategy.REQUEST);
        // Unlike the stateful job, this one saves the grant explicitly before any token is issued.
        store.saveNewGrant(grant, request);
        // Both tokens get an auth time of 0 here.
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", null, null, request,
                0, grant.scope, 1);
        store.saveNewAccessToken(accessToken, request);
        RefreshToken refreshToken = store.createRefreshToken(grant, "authorization_code", request, null, 0, 1);
        store.saveNewRefreshToken(refreshToken, request);

        String id = accessToken.getTokenId();
        // A compact JWS splits into three dot-separated parts. substring(0, 40) throws
        // StringIndexOutOfBoundsException if the ID is shorter than 40 characters.
        System.out.println("access token id (a JWS, " + id.split("\\.").length + " parts): "
                + id.substring(0, 40) + "...");
        // Read back from the ID with a fresh request. Scope, client, owner, realm and remaining
        // lifetime are printed from the result.
        AccessToken read = store.readAccessToken(new OAuth2Request(realm, params), id);
        System.out.println("read back: scope=" + read.getScope() + " client=" + read.getClientId() + " owner="
                + read.getResourceOwnerId() + " realm=" + read.getRealm() + " expires in "
                + (read.getExpiryTime() - Time.currentTimeMillis()) / 1000 + " s");
        RefreshToken readRefresh = store.readRefreshToken(new OAuth2Request(realm, params),
                refreshToken.getTokenId());
        System.out.println("refresh token read back: grant=" + readRefresh.getGrant().id + " scope="
                + readRefresh.getScope());
        // An expiryTime of -1 is printed as never, since Instant.ofEpochMilli(-1) would print an
        // instant 1 ms before the epoch.
        for (GrantWithExpiry found : store.findAllGrants(realm, owner)) {
            System.out.println("listed grant " + found.grant.id + " scope=" + new TreeSet<>(found.grant.scope)
                    + " expires " + (found.expiryTime == -1 ? "never" : Instant.ofEpochMilli(found.expiryTime)));
        }
        // Deletes by ID together with its audit tracking ID. The read that follows is expected to
        // throw InvalidGrantException.
        store.deleteAccessToken(new OAuth2Request(realm, params), id, accessToken.getAuditTrackingId());
        try {
            store.readAccessToken(new OAuth2Request(realm, params), id);
        } catch (InvalidGrantException e) {
            System.out.println("read after deleteAccessToken: InvalidGrantException: " + e.getMessage());
        }
    }

    /**
     * Switches the global storageScheme to the grant-set model, issues a code, an access token and
     * a refresh token under one grant, and saves them together. It reads each back through
     * grant-set requests, lists and revokes the grant, and checks that the refresh token can no
     * longer be read. The global setting covers every realm, so it is set back to the one-to-one
     * model at the end; that reset runs only if the job completes normally.
     */
    static void grantSetTokens(Injector injector) throws Exception {
        System.out.println("== Grant-set storage model, stateful tokens");
        ServiceConfig global = new ServiceConfigManager("OAuth2Provider", null).getGlobalConfig(null);
        global.setAttributes(Map.of("storageScheme", Set.of("CTS_GRANT_SET_MODEL")));
        Realm realm = Realms.create("/grantset-demo");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "braledex-oauth2-provider-issue-refresh-token-on-refreshing-token", Set.of("false")));
        AMIdentity.create(realm, "gs-app", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("gs-secret")));
        AMIdentity bob = AMIdentity.create(realm, "bob", IdType.USER, Map.of("cn", Set.of("Bob")));
        Session session = injector.getInstance(SessionService.class).createSession(bob);
        TokenStore store = injector.getInstance(TokenStore.class);
        Set<String> scope = Set.of("openid", "profile");

        // grantSetRequest adds context naming the client, the owner and no new grant set.
        OAuth2Request request = grantSetRequest(realm, session, bob.getUniversalId());
        Grant grant = store.createGrant("gs-app", bob.getUniversalId(), scope, request,
                TokenStore.CacheStrategy.REQUEST);
        // A code with no PKCE challenge and nonce n-6.
        AuthorizationCode code = store.createAuthorizationCode(grant, "https://gs.example/cb", "n-6", request,
                null, null);
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", null, null,
                request, 0, scope, 1);
        RefreshToken refreshToken = store.createRefreshToken(grant, "authorization_code", request, null, 0, 1);
        // Only the refresh token is saved on its own. saveGrantSet then stores what has been
        // gathered for this request.
        store.saveNewRefreshToken(refreshToken, request);
        store.saveGrantSet(request);
        // Prints the part of grant.id before its first dot as the grant set. Without a dot,
        // indexOf returns -1 and substring throws.
        System.out.println("grant set " + grant.id.substring(0, grant.id.indexOf('.')) + " holds grant " + grant.id);
        // Each read builds a new grant-set request, so no context is carried over from the request
        // that issued the tokens.
        System.out.println("  code          " + store.readAuthorizationCode(grantSetRequest(realm, session,
                bob.getUniversalId()), code.getTokenId()).getTokenId());
        System.out.println("  access token  " + store.readAccessToken(grantSetRequest(realm, session,
                bob.getUniversalId()), accessToken.getTokenId()).getTokenId());
        System.out.println("  refresh token " + store.readRefreshToken(grantSetRequest(realm, session,
                bob.getUniversalId()), refreshToken.getTokenId()).getTokenId());
        for (GrantWithExpiry found : store.findAllGrants(realm, bob.getUniversalId())) {
            System.out.println("listed grant " + found.grant.id + " scope=" + new TreeSet<>(found.grant.scope)
                    + " expires " + Instant.ofEpochMilli(found.expiryTime));
        }
        store.revokeGrant(grantSetRequest(realm, session, bob.getUniversalId()), realm, grant.id);
        System.out.println("grants after revoking: " + store.findAllGrants(realm, bob.getUniversalId()));
        // Reading the refresh token of the revoked grant is expected to throw
        // InvalidGrantException.
        try {
            store.readRefreshToken(grantSetRequest(realm, session, bob.getUniversalId()), refreshToken.getTokenId());
        } catch (InvalidGrantException e) {
            System.out.println("reading the revoked refresh token: InvalidGrantException: " + e.getMessage());
        }
        // Puts the global storage scheme back, so the jobs that follow run under the one-to-one
        // model.
        global.setAttributes(Map.of("storageScheme", Set.of("CTS_ONE_TO_ONE_MODEL")));
    }

    /**
     * Wraps tokenRequest with grant-set context: client gs-app, the given owner, and NEW_GRANT_SET
     * false. Each call returns a new request, so context from one read never reaches another.
     */
    static OAuth2Request grantSetRequest(Realm realm, Session session, String owner) {
        OAuth2Request request = tokenRequest(realm, session);
        request.setContextFor(OAuth2Request.ContextKey.CLIENT_ID, "gs-app");
        request.setContextFor(OAuth2Request.ContextKey.RESOURCE_OWNER, owner);
        request.setContextFor(OAuth2Request.ContextKey.NEW_GRANT_SET, false);
        return request;
    }

    /**
     * Issues and reads back a stateful access token. It then builds one SSO token for the resource
     * owner and one for the client from a request with client address and context attributes, and
     * prints their IDs and properties. Finally it names the OAuth SSO plug-in as provider and
     * hands the user token's ID to a new SSOTokenManager.
     */
    static void ssoTokens(Injector injector) throws Exception {
        System.out.println("== SSO tokens for OAuth2 callers");
        Realm realm = Realms.create("/sso");
        AMIdentity user = AMIdentity.create(realm, "sso-user", IdType.USER, Map.of());
        AMIdentity.create(realm, "sso-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("sso-secret")));
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of());
        Session session = injector.getInstance(SessionService.class).createSession(user);
        TokenStore store = injector.getInstance(TokenStore.class);
        OAuth2Request tokenRequest = tokenRequest(realm, session);
        Grant grant = store.createGrant("sso-client", user.getUniversalId(), Set.of("profile"), tokenRequest,
                TokenStore.CacheStrategy.REQUEST);
        // The last argument is 2 here, where the other jobs pass 1. The auth level stored with the
        // token is what the user SSO token is built from.
        AccessToken issued = store.createAccessToken(grant, "authorization_code", "Bearer", null, null,
                tokenRequest, Time.currentTimeMillis() / 1000, Set.of("profile"), 2);
        store.saveNewAccessToken(issued, tokenRequest);
        // The cast throws ClassCastException if the store returns anything other than a stateful
        // token.
        StatefulAccessToken accessToken = (StatefulAccessToken) store.readAccessToken(
                tokenRequest(realm, session), issued.getTokenId());
        // A restlet request with a client address and an AMCtxId attribute, attached to the
        // OAuth2Request that both SSO tokens are built from.
        org.restlet.Request call = new org.restlet.Request();
        call.getClientInfo().setAddress("127.0.0.1");
        call.getAttributes().put("AMCtxId", "ctx-sso");
        OAuth2Request request = new OAuth2Request(realm, Map.of(), ServletMessages.request(Map.of(), Map.of()),
                call);
        // Owner, realm and auth level come from the stored access token. ldapService and the
        // CoreWrapper are passed alongside them.
        SSOToken userToken = new ResourceOwnerSsoToken(accessToken.getResourceOwnerId(),
                Realms.of(accessToken.getRealm()), accessToken.getAuthLevel(), request, "ldapService",
                injector.getInstance(CoreWrapper.class));
        System.out.println("user token " + userToken.getTokenID() + ": principal="
                + userToken.getPrincipal().getName() + " authLevel=" + userToken.getAuthLevel());
        // TreeMap sorts the properties by name so the output is stable.
        System.out.println("properties: " + new TreeMap<>(userToken.getProperties()));
        SSOToken clientToken = new ClientCredentialsSsoToken(accessToken.getClientId(), request, realm,
                ClientCredentialsSsoToken.AuthenticationType.CREDENTIALS);
        System.out.println("client token " + clientToken.getTokenID() + ": IndexType="
                + clientToken.getProperty("IndexType") + " moduleAuthTime="
                + clientToken.getProperty("moduleAuthTime"));
        // Set before SSOTokenManager is constructed. The property stays set for the jobs that
        // follow.
        System.setProperty(SSOTokenManager.PROVIDER_PLUGINS, OAuthSsoProviderPlugin.class.getName());
        SSOTokenManager manager = new SSOTokenManager(injector.getInstance(SessionService.class));
        // Expected to end in UnsupportedOperationException, whose message is printed. Any other
        // outcome prints nothing here.
        try {
            manager.createSSOToken(userToken.getTokenID().toString());
        } catch (UnsupportedOperationException e) {
            System.out.println("SSO framework routes the token id to the plug-in: " + e.getMessage());
        }
    }

    /**
     * Enables macaroon tokens for a new realm and issues an access token whose ID is a serialized
     * macaroon. It adds two first-party caveats to a copy and reads the narrowed token, printing
     * its scope and the caveats left over. Then it tries the macaroon's bare identifier as a token
     * ID, which is expected to be refused.
     */
    static void macaroonTokens(Injector injector) throws Exception {
        System.out.println("== Macaroon access and refresh tokens");
        Realm realm = Realms.create("/macaroons");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "macaroonTokensEnabled", Set.of("true")));
        AMIdentity.create(realm, "mac-app", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("mac-secret")));
        String bob = AMIdentity.create(realm, "bob", IdType.USER, Map.of()).getUniversalId();
        TokenStore store = injector.getInstance(TokenStore.class);
        Set<String> scope = Set.of("read", "write");

        Map<String, Object> params = Map.of("realm", realm.asPath());
        OAuth2Request request = new OAuth2Request(realm, params);
        Grant grant = store.createGrant("mac-app", bob, scope, request, TokenStore.CacheStrategy.REQUEST);
        // A client_credentials token with the last argument 0.
        AccessToken token = store.createAccessToken(grant, "client_credentials", "Bearer", null, null, request,
                Time.currentTimeMillis() / 1000, scope, 0);
        store.saveNewAccessToken(token, request);
        System.out.println("macaroon access token: " + token.getTokenId());

        // Parses the token ID as a V2 macaroon, which fails if the store issued another format.
        Macaroon narrowed = Macaroon.deserialize(SerializationFormat.V2, token.getTokenId());
        // Caveats are added in order, scope read and then purpose reports. The result is
        // serialized as V2 again and read as a token ID.
        narrowed.addFirstPartyCaveat(JsonValue.json(JsonValue.object(JsonValue.field("scope", "read"))));
        narrowed.addFirstPartyCaveat(JsonValue.json(JsonValue.object(JsonValue.field("purpose", "reports"))));
        AccessToken read = store.readAccessToken(new OAuth2Request(realm, params),
                narrowed.serialize(SerializationFormat.V2));
        System.out.println("read with a scope caveat \"read\": scope=" + read.getScope() + " client="
                + read.getClientId() + " caveats left to the resource server: " + read.toJsonValue().get("caveats"));

        // The bare identifier, without the caveats or signature, is read as a token ID and is
        // expected to raise InvalidGrantException.
        String plainId = narrowed.getIdentifier();
        try {
            store.readAccessToken(new OAuth2Request(realm, params), plainId);
        } catch (InvalidGrantException e) {
            System.out.println("plain id " + plainId + " of the wrapped token: refused (" + e.getClass().getSimpleName()
                    + ")");
        }
    }

    /**
     * Creates a device code with a 600-second lifetime and reads it by its user code. It records
     * the approving user and saves the change, reads it again by client and device code, then
     * deletes it and expects the user-code lookup to fail.
     */
    static void deviceCodes(Injector injector) throws Exception {
        System.out.println("== Device authorization codes");
        Realm realm = Realms.create("/devices-demo");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(),
                Map.of("deviceCodeLifetime", Set.of("600")));
        AMIdentity carol = AMIdentity.create(realm, "carol", IdType.USER, Map.of("cn", Set.of("Carol")));
        DeviceCodeStore store = injector.getInstance(DeviceCodeStore.class);
        Map<String, Object> params = Map.of("realm", realm.asPath());

        // Scope openid profile, client tv-app, nonce n-7 and response type token. The result holds
        // both codes; the device code is a JWT, and its length is printed.
        DeviceUserVerificationCodePair pair = store.createAndSaveDeviceCode(Set.of("openid", "profile"), "tv-app",
                "n-7", "token", null, null, null, null, null, null, null, new OAuth2Request(realm, params), null, null);
        System.out.println("issued: user code " + pair.userCode + ", device code JWT of "
                + pair.deviceCode.length() + " chars");
        DeviceCode byUserCode = store.readDeviceCode(pair.userCode, new OAuth2Request(realm, params));
        System.out.println("by user code: client=" + byUserCode.getClientId() + " scope="
                + new TreeSet<>(byUserCode.getScope()) + " nonce=" + byUserCode.getNonce() + " expires in "
                + (byUserCode.getExpiryTime() - Time.currentTimeMillis()) / 1000 + " s");
        // Sets userName to carol's universal ID and updates the stored code. The read by device
        // code then prints that ID as the resource owner.
        byUserCode.setField("userName", carol.getUniversalId());
        store.updateDeviceCode(byUserCode, new OAuth2Request(realm, params));
        // A lookup by device code also needs the client ID.
        DeviceCode byDeviceCode = store.readDeviceCode("tv-app", pair.deviceCode, new OAuth2Request(realm, params));
        System.out.println("by device code: user code " + byDeviceCode.getUserCode() + " approved by "
                + byDeviceCode.getResourceOwnerId());
        // After deletion, the read by user code is expected to throw InvalidGrantException.
        store.deleteDeviceCode(byDeviceCode, new OAuth2Request(realm, params));
        try {
            store.readDeviceCode(pair.userCode, new OAuth2Request(realm, params));
        } catch (InvalidGrantException e) {
            System.out.println("by user code after deleting: " + e.getMessage());
        }
    }

    /**
     * Installs a claims script in a new realm and creates two clients, one of which receives its
     * ID tokens encrypted to a freshly generated RSA key. It issues a signed ID token and prints
     * its header and claims, then reads the ops token recorded on the request. It decrypts the
     * encrypted token to reach its subject, and expects an unknown client to be rejected.
     */
    static void idTokens(Injector injector) throws Exception {
        System.out.println("== OpenID Connect ID tokens");
        Realm realm = Realms.create("/oidc");
        // Points the claims-extension setting at the script ID oidc-claims, which is created with
        // that ID just below.
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "braledex-oauth2-provider-oidc-claims-extension-script", Set.of("oidc-claims")));
        // The script returns name and email from the first value of cn and mail. iterator().next()
        // throws NoSuchElementException when an attribute is empty, which is why bob is created
        // with both.
        injector.getInstance(ScriptingServiceFactory.class).create(realm.asPath()).create(ScriptConfiguration
                .builder().setId("oidc-claims").setName("OIDC claims").setLanguage(SupportedScriptingLanguage.JAVASCRIPT)
                .setScript("({name: identity.getAttribute('cn').iterator().next(),"
                        + " email: identity.getAttribute('mail').iterator().next()})").build());
        AMIdentity.create(realm, "oidc-app", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("oidc-secret")));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair clientKeys = generator.generateKeyPair();
        // getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo DER bytes, stored
        // Base64-encoded as the client's encryption key.
        AMIdentity.create(realm, "oidc-enc-app", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("oidc-enc-secret"),
                "com.braledex.openam.oauth2provider.idTokenEncryptionEnabled", Set.of("true"),
                "com.braledex.openam.oauth2provider.idTokenEncryptionPublicKey",
                Set.of(Base64.getEncoder().encodeToString(clientKeys.getPublic().getEncoded()))));
        AMIdentity bob = AMIdentity.create(realm, "bob", IdType.USER, Map.of("cn", Set.of("Bob Smith"),
                "mail", Set.of("bob@example.com")));
        Session session = injector.getInstance(SessionService.class).createSession(bob);
        // Auth time is now in milliseconds, with level 1.
        ResourceOwner owner = new ResourceOwner(bob.getUniversalId(), bob, Time.currentTimeMillis(), 1);
        OpenIdConnectTokenStore store = injector.getInstance(OpenIdConnectTokenStore.class);

        // response_type id_token and a state, with bob's universal ID also set as RESOURCE_OWNER
        // in the request context.
        OAuth2Request request = tokenRequest(realm, session, "response_type", "id_token", "state", "af0ifjsldkj");
        request.setContextFor(OAuth2Request.ContextKey.RESOURCE_OWNER, bob.getUniversalId());
        SignedJwt idToken = new JwtReconstruction().reconstructJwt(
                store.createOpenIDToken(owner, "oidc-app", "oidc-app", "n-0S6", request).getTokenId(), SignedJwt.class);
        System.out.println("id_token header: " + idToken.getHeader().getParameters());
        System.out.println("id_token claims: " + idToken.getClaimsSet());
        // Read from the same request after createOpenIDToken has used it, then looked up in the
        // store.
        String ops = request.getOps();
        System.out.println("ops token " + ops + " of the session: " + store.readOps(ops).get("ops"));

        OAuth2Request encRequest = tokenRequest(realm, session);
        // The token returned for oidc-enc-app is rebuilt as a signed-then-encrypted JWT.
        SignedThenEncryptedJwt encrypted = new JwtReconstruction().reconstructJwt(
                store.createOpenIDToken(owner, "oidc-enc-app", "oidc-enc-app", "n-1", encRequest).getTokenId(),
                SignedThenEncryptedJwt.class);
        // Must decrypt with the client's private key before the nested signed JWT and its sub can
        // be read.
        encrypted.decrypt(clientKeys.getPrivate());
        System.out.println("encrypted id_token header: " + encrypted.getHeader().getParameters()
                + ", decrypted sub=" + encrypted.getSignedJwt().getClaimsSet().get("sub").asString());
        try {
            // unknown-app has no identity in this realm; InvalidClientException is expected and
            // its message printed.
            store.createOpenIDToken(owner, "unknown-app", "unknown-app", null, tokenRequest(realm, session));
        } catch (InvalidClientException e) {
            System.out.println("ID token for unknown-app: " + e.getMessage());
        }
    }

    /**
     * Registers the session-end listener, starts a local server that queues each POST body, and
     * creates two clients with logout URIs on that server. It registers both clients for a user's
     * session and then ends that session with LOGOUT. It takes two bodies off the queue, each with
     * up to five seconds' wait, and parses the logout token in each. The queue carries data from
     * the server threads to the main thread.
     */
    static void backChannelLogout(Injector injector) throws Exception {
        System.out.println("== OpenID Connect back-channel logout");
        SessionService sessions = injector.getInstance(SessionService.class);
        // Registered before the session ends, so the LOGOUT below can reach it.
        sessions.addListener(injector.getInstance(BackChannelSessionEndListener.class));
        Realm realm = Realms.create("/backchannel");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of());
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // -1 tells HttpServer the response has no body. The status is sent, the exchange
            // closed, and then the body queued.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Each entry is the path, then " received ", then the raw form body. The split below
            // depends on this layout.
            bodies.add(exchange.getRequestURI().getPath() + " received " + body);
        });
        server.start();
        String rp = "http://127.0.0.1:" + server.getAddress().getPort();
        String prefix = "com.braledex.openam.oauth2provider.";
        // bcl-rp-hmac signs ID tokens HS256 and asks for a session ID in logout; bcl-rp-rsa sets
        // neither, so its algorithm printed below shows what it gets by default.
        AMIdentity.create(realm, "bcl-rp-hmac", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("bcl-secret"), prefix + "idTokenSignedResponseAlg", Set.of("HS256"),
                prefix + "backchannel_logout_uri", Set.of(rp + "/rp-hmac/logout"),
                prefix + "backchannel_logout_session_required", Set.of("true")));
        AMIdentity.create(realm, "bcl-rp-rsa", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("bcl-secret"), prefix + "backchannel_logout_uri", Set.of(rp + "/rp-rsa/logout")));
        Session session = sessions.createSession(AMIdentity.create(realm, "bcl-user", IdType.USER, Map.of()));
        // Sets an OIDC sid on the session before the clients are registered against it.
        session.setProperty("OidcSid", "sample-oidc-sid");
        // The issuer comes from the URI factory for this realm, which builds it from the host
        // settings set in main.
        String issuer = injector.getInstance(OAuth2UrisFactory.class).get(new OAuth2Request(realm, Map.of())).getIssuer();
        BackChannelClientSubscriber subscriber = injector.getInstance(BackChannelClientSubscriber.class);
        OpenIdConnectClientRegistrationStore clients = injector.getInstance(OpenIdConnectClientRegistrationStore.class);
        for (String clientId : new String[] {"bcl-rp-hmac", "bcl-rp-rsa"}) {
            subscriber.registerClientLogout(clients.get(clientId, realm), session.getID().toString(), issuer);
        }
        // Prints the first element of each pair the subscriber keeps for the session.
        System.out.println("signed in to: " + subscriber.retrieveBackChannelDetailsFromSession(session).stream()
                .map(Pair::getFirst).collect(Collectors.toList()));
        sessions.endSession(session, SessionEventType.LOGOUT);
        // One read for each client, in arrival order rather than registration order. poll returns
        // null after 5 s, and split then throws NullPointerException.
        for (int i = 0; i < 2; i++) {
            // Splitting on " received logout_token=" gives the path and the token. This only works
            // when logout_token is the first field of the form body.
            String[] received = bodies.poll(5, TimeUnit.SECONDS).split(" received logout_token=");
            SignedJwt token = new JwtReconstruction().reconstructJwt(received[1], SignedJwt.class);
            System.out.println(received[0] + " got a logout token (" + token.getHeader().getAlgorithm() + "): "
                    + token.getClaimsSet());
        }
        server.stop(0);
    }

    /**
     * Configures supported scopes and a may-act script for a new realm, and creates a requesting
     * client, a target client and two users. It mints a subject token for alice and exchanges it
     * for an access token and for an ID token, then exchanges the ID token back. It performs a
     * delegation using billing's actor token, and expects web-app's own exchange attempt to be
     * refused.
     */
    static void tokenExchange(Injector injector) throws Exception {
        System.out.println("== Token exchange (RFC 8693)");
        String at = "urn:ietf:params:oauth:token-type:access_token";
        Realm realm = Realms.create("/exchange");
        // Both the access-token and the OIDC may-act settings name the same script ID, may-act.
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "braledex-oauth2-provider-supported-scopes", Set.of("profile", "email", "openid"),
                "oauth2-provider-access-token-may-act-script", Set.of("may-act"),
                "oauth2-provider-oidc-may-act-script", Set.of("may-act")));
        AMIdentity.create(realm, "web-app", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("web-secret")));
        // api-gateway has profile as its default scope.
        AMIdentity.create(realm, "api-gateway", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("api-secret"), "com.braledex.openam.oauth2provider.defaultScopes",
                Set.of("profile")));
        String alice = AMIdentity.create(realm, "alice", IdType.USER, Map.of()).getUniversalId();
        String service = AMIdentity.create(realm, "billing", IdType.USER, Map.of()).getUniversalId();
        // The script sets may_act on each token to client_id api-gateway and sub user!billing. The
        // exchanges below test both of these fields.
        injector.getInstance(ScriptingServiceFactory.class).create(realm.asPath()).create(ScriptConfiguration
                .builder().setId("may-act").setName("may act").setLanguage(SupportedScriptingLanguage.JAVASCRIPT)
                .setScript("var J = Java.type('org.braledex.json.JsonValue'); token.setMayAct(J.json(J.object("
                        + "J.field('client_id', 'api-gateway'), J.field('sub', 'user!billing'))))").build());
        TokenStore store = injector.getInstance(TokenStore.class);
        String subject = exchangeSubjectToken(store, realm, alice);
        System.out.println("alice's access token for web-app: " + subject + ", may_act "
                + store.readAccessToken(tokenRequest(realm, null), subject).getMayAct());

        GrantTypeHandler handler = injector.getInstance(TokenExchangeGrantTypeHandler.class);
        // api-gateway passes its ID and secret as parameters and asks for scope email. Only the
        // response map of the handler's result is kept.
        Map<String, Object> response = handler.handle(tokenRequest(realm, null, "client_id", "api-gateway",
                "client_secret", "api-secret", "subject_token", subject, "subject_token_type", at, "scope",
                "email")).response;
        AccessToken exchanged = store.readAccessToken(tokenRequest(realm, null), (String) response.get("access_token"));
        System.out.println("access token -> access token: " + new TreeMap<>(response) + "; owner "
                + exchanged.getResourceOwnerId() + ", client " + exchanged.getClientId() + ", scope "
                + exchanged.getScope());
        // Asks for an ID token with scope openid. The token comes back under access_token, and
        // issued_token_type says what it is.
        response = handler.handle(tokenRequest(realm, null, "client_id", "api-gateway", "client_secret", "api-secret",
                "subject_token", subject, "subject_token_type", at, "requested_token_type",
                "urn:ietf:params:oauth:token-type:id_token", "scope", "openid")).response;
        System.out.println("access token -> ID token (" + response.get("issued_token_type") + "): claims "
                + new JwtReconstruction().reconstructJwt((String) response.get("access_token"), SignedJwt.class)
                        .getClaimsSet());
        String idToken = (String) response.get("access_token");
        // The ID token just issued becomes the subject, typed as an ID token, and is exchanged for
        // an access token with scope profile.
        response = handler.handle(tokenRequest(realm, null, "client_id", "api-gateway", "client_secret", "api-secret",
                "subject_token", idToken, "subject_token_type", "urn:ietf:params:oauth:token-type:id_token",
                "requested_token_type", at, "scope", "profile")).response;
        System.out.println("ID token -> access token: owner " + store.readAccessToken(tokenRequest(realm, null),
                (String) response.get("access_token")).getResourceOwnerId());
        // The actor token is minted for billing by the same helper, and the resulting token's act
        // is printed.
        response = handler.handle(tokenRequest(realm, null, "client_id", "api-gateway", "client_secret", "api-secret",
                "subject_token", subject, "subject_token_type", at, "actor_token",
                exchangeSubjectToken(store, realm, service), "actor_token_type", at)).response;
        System.out.println("delegation with billing's actor token: act = " + store.readAccessToken(
                tokenRequest(realm, null), (String) response.get("access_token")).getAct());
        try {
            // Sent by web-app with its own credentials; only InvalidRequestException is caught.
            handler.handle(tokenRequest(realm, null, "client_id", "web-app", "client_secret", "web-secret",
                    "subject_token", subject, "subject_token_type", at, "scope", "profile"));
        } catch (InvalidRequestException e) {
            System.out.println("web-app, not named by may_act, is refused: " + e.getMessage());
        }
    }

    /**
     * Mints and saves an access token for web-app and the given owner, with scope profile email,
     * auth time now in seconds and last argument 1. It uses a grant created with
     * CacheStrategy.NONE and returns the token ID for use as a subject or actor token.
     */
    static String exchangeSubjectToken(TokenStore store, Realm realm, String owner) throws Exception {
        OAuth2Request request = tokenRequest(realm, null);
        AccessToken token = store.createAccessToken(store.createGrant("web-app", owner, Set.of("profile", "email"),
                request, TokenStore.CacheStrategy.NONE), "authorization_code", "Bearer", null, null, request,
                Time.currentTimeMillis() / 1000, Set.of("profile", "email"), 1);
        store.saveNewAccessToken(token, request);
        return token.getTokenId();
    }
}
