package org.braledex.oauth2.restlet.remoteconsent;

import com.google.common.collect.ImmutableSet;
import com.iplanet.services.naming.ServiceListeners;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.json.JsonException;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.KeyType;
import org.braledex.json.jose.jwk.RsaJWK;
import org.braledex.json.jose.jwk.store.JwksStore;
import org.braledex.json.jose.jwk.store.JwksStoreService;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth 2.0 remote consent service.
 */
@Singleton
class RemoteConsentService {

    /**
     * Name of service for config purposes.
     */
    private static final String SERVICE_NAME = "RemoteConsentService";

    /**
     * The default time allowance for clock skew while verifying timestamps.
     */
    private static final Duration SKEW_ALLOWANCE = Duration.duration(5, TimeUnit.MINUTES);

    /**
     * The secrets purpose for the RCS signing key used to sign consent responses.
     */
    @VisibleForTesting
    static final Purpose<SigningKey> RCS_SIGNING_PURPOSE =
            Purpose.purpose("am.services.oauth2.remote.consent.response.signing.RSA", SigningKey.class);

    /**
     * The secrets purpose for the RCS encryption key used to decrypt incoming consent requests.
     */
    @VisibleForTesting
    static final Purpose<DataDecryptionKey> RCS_ENCRYPTION_PURPOSE =
            Purpose.purpose("am.services.oauth2.remote.consent.request.encryption", DataDecryptionKey.class);

    private final Logger debug = LoggerFactory.getLogger(RemoteConsentService.class);

    private final Clock clock;
    /**
     * Shared by request threads and the realm-change listener, hence concurrent collections. A
     * realm is never in both this map and invalidConfigurations, because updateConfigForRealm
     * clears the entry before it reloads.
     */
    private final Map<Realm, RemoteConsentConfig> config = new ConcurrentHashMap<>();
    private final Set<Realm> invalidConfigurations = new CopyOnWriteArraySet<>();
    private final JwksStoreService jwksStoreService;
    private final AnnotatedServiceRegistry annotatedServiceRegistry;
    private final Secrets secrets;

    /**
     * Remote Consent Service configuration.
     */
    @Config(scope = Config.Scope.REALM, name = SERVICE_NAME, i18nFile = "RemoteConsentService")
    public interface RemoteConsentConfig {

        /**
         * ClientId of the OAuth2.0 Remote Consent Service.
         *
         * @return the clientId
         */
        @Attribute(order = 100)
        String clientId();

        /**
         * The jwksUri of the authorization server.
         *
         * @return the jwksUri of the authorization server
         */
        @Attribute(order = 400)
        URL jwksUriAS();

        /**
         * The cache timeout time for the JwkStore.
         *
         * @return the jwkStoreCacheTimeout
         */
        @Attribute(order = 500)
        @org.braledex.openam.sm.annotations.adapters.TimeUnit(TimeUnit.MINUTES)
        default Duration jwkStoreCacheTimeout() {
            // The default comes from JwksStoreService. Configured values are read in minutes, as
            // the adapter annotation states.
            return JwksStoreService.JWKS_STORE_DEFAULT_CACHE_TIMEOUT_MS;
        }

        /**
         * The cache miss cache time for the JwkStore.
         *
         * @return the jwkStoreCacheMissCacheTime
         */
        @Attribute(order = 600)
        @org.braledex.openam.sm.annotations.adapters.TimeUnit(TimeUnit.MINUTES)
        default Duration jwkStoreCacheMissCacheTime() {
            return JwksStoreService.JWKS_STORE_DEFAULT_CACHE_MISS_CACHE_TIME_MS;
        }

        /**
         * The time limit in minutes for a user to respond to a challenge. Default 2 minutes.
         *
         * @return the consentResponseTimeLimit
         */
        @Attribute(order = 700)
        @org.braledex.openam.sm.annotations.adapters.TimeUnit(TimeUnit.MINUTES)
        default Duration consentResponseTimeLimit() {
            // Bounds the lifetime of produced consent responses through the exp claim set in
            // packageClaimsSet.
            return Duration.duration(2, TimeUnit.MINUTES);
        }

    }

    /**
     * Constructor. Registers a listener for configuration changes of the service.
     */
    @Inject
    public RemoteConsentService(AnnotatedServiceRegistry annotatedServiceRegistry, ServiceListeners serviceListeners,
            JwksStoreService jwksStoreService, Secrets secrets) {
        this.annotatedServiceRegistry = annotatedServiceRegistry;
        this.jwksStoreService = jwksStoreService;
        // Only the JWKS reload check reads this clock; expiry times in claims use Time directly.
        clock = Time.getClock();
        this.secrets = secrets;
        // The test constructor registers no listener, so there the config is only loaded lazily
        // through getConfig.
        serviceListeners.forService(SERVICE_NAME)
                .onRealmChange((Consumer<Realm>) this::updateConfigForRealm)
                .listen();
    }

    /**
     * Constructor. Dependencies are injected for testing purposes.
     */
    @VisibleForTesting
    RemoteConsentService(AnnotatedServiceRegistry annotatedServiceRegistry, JwksStoreService jwksStoreService,
            Secrets secrets, Clock clock) {
        this.annotatedServiceRegistry = annotatedServiceRegistry;
        this.jwksStoreService = jwksStoreService;
        this.secrets = secrets;
        this.clock = clock;
    }

    /**
     * Gets the jwks.
     *
     * @param realm Not null. The realm we are getting JWKs for.
     *
     * @return the jwks required for encrypting JWT's to AM by the remote consent service provider
     *
     * @throws RemoteConsentServiceInvalidArgumentException If there is no remote consent service on the realm.
     * @throws RemoteConsentServiceConfigurationException If there is a misconfiguration in AM
     */
    Set<JWK> getJwks(Realm realm) throws RemoteConsentServiceInvalidArgumentException,
            RemoteConsentServiceConfigurationException {

        RemoteConsentConfig cfg = getConfig(realm);
        verifyServiceExists(realm, cfg);

        // Only public halves are published: one for verifying responses, and one the remote end
        // uses to encrypt requests to this service.
        return ImmutableSet.of(getSigningJwk(realm), getEncryptionJwk(realm));
    }

    private JWK getSigningJwk(Realm realm) throws RemoteConsentServiceConfigurationException {
        RSAPublicKey publicKey = (RSAPublicKey) getKeyPair(realm, RCS_SIGNING_PURPOSE).getPublic();
        // The kid is derived from the purpose label and the public key, so it stays stable for the
        // same key. It also matches the kid put in response headers.
        String signingKid = SecretsUtils.getStaticId("sig", RCS_SIGNING_PURPOSE.getLabel(), publicKey);

        return RsaJWK.builder(publicKey)
                .keyId(signingKid)
                .algorithm(JwsAlgorithm.RS256.getJwaAlgorithmName())
                .keyUse("sig")
                .build();
    }

    private JWK getEncryptionJwk(Realm realm) throws RemoteConsentServiceConfigurationException {
        RSAPublicKey publicKey = (RSAPublicKey) getKeyPair(realm, RCS_ENCRYPTION_PURPOSE).getPublic();
        String encryptionKid = SecretsUtils.getStaticId("enc", RCS_ENCRYPTION_PURPOSE.getLabel(), publicKey);

        return RsaJWK.builder(publicKey)
                .keyId(encryptionKid)
                .algorithm(JweAlgorithm.RSA_OAEP_256.getJwaAlgorithmName())
                .keyUse("enc")
                .build();

    }

    /**
     * Given a realm, reload the remote consent configuration and JWKS store.
     *
     * @param realm The realm configuration was changed for.
     */
    void updateConfigForRealm(Realm realm) {
        try {
            // Remove any existing values.
            clearConfiguration(realm);

            Optional<RemoteConsentConfig> remoteConsentConfig = annotatedServiceRegistry.getRealmSingleton(
                    RemoteConsentConfig.class, realm);
            if (remoteConsentConfig.isPresent()) {
                RemoteConsentConfig cfg = remoteConsentConfig.get();
                configureJwkStore(realm, cfg);
                config.put(realm, cfg);
            }
            // Also reached when the realm has no service. The realm is then neither configured nor
            // invalid, and getConfig returns null.
            invalidConfigurations.remove(realm);
        } catch (SSOException | SMSException | RemoteConsentServiceConfigurationException e) {
            debug.error("Unable to create OAuth2.0 Remote Consent Service for realm: {}", realm.asDN(), e);
            invalidConfigurations.add(realm);
        } catch (RuntimeException e) {
            invalidConfigurations.add(realm);
            debug.error("RuntimeException intercepted when creating OAuth2.0 Remote Consent Service for realm: {}",
                    realm.asDN(), e);
            // The realm is marked invalid before rethrowing, so the exception reaches the caller
            // of getConfig or the listener.
            throw e;
        }
    }

    private void clearConfiguration(Realm realm) {
        config.remove(realm);
        jwksStoreService.removeJwksStore(realm.asDN());
    }

    /**
     * Decrypts the JWT and validates its signature, audience, redirect URL and expiry against the remote consent
     * service configured for the realm, throwing an exception if it cannot be validated.
     *
     * @param realm Not null. The realm we are hosting remote consent request.
     * @param jwt Not null. The Signed Then Encrypted jwt which contains information about the consent request.
     *
     * @throws RemoteConsentServiceInvalidArgumentException If the JWT is not valid.
     * @throws RemoteConsentServiceConfigurationException If there is a misconfiguration in AM
     */
    void validateConsentRequestJWT(Realm realm, SignedThenEncryptedJwt jwt)
            throws RemoteConsentServiceInvalidArgumentException, RemoteConsentServiceConfigurationException {

        Reject.ifNull(realm, jwt);

        RemoteConsentConfig cfg = getConfig(realm);
        verifyServiceExists(realm, cfg);

        // Order matters. The signed JWT sits inside the encryption, and the signature must pass
        // before any claim is relied on.
        SignedJwt decryptedJwt = decryptJwt(realm, jwt);
        verifySignatureValid(realm, decryptedJwt, cfg);
        verifyAudience(cfg.clientId(), decryptedJwt, cfg);
        verifyRedirectURL(decryptedJwt);
        verifyBeforeExpiry(decryptedJwt);
    }

    /**
     * Returns true if the provided realm has a configured Remote Consent Service, and false otherwise.
     *
     * @param realm Not null. The realm we are hosting the Remote Consent Service.
     * @return true if configured and false otherwise.
     */
    public boolean configExists(Realm realm) {
        // Reflects only what has already been loaded and never triggers a load, so it can return
        // false for a configured realm that no request has touched yet.
        return config.containsKey(realm);
    }

    private RemoteConsentConfig getConfig(Realm realm) throws RemoteConsentServiceConfigurationException {
        // A realm with no entry is reloaded on every call. That covers a realm without the service
        // and a realm whose last load failed, and each reload also drops the realm's JWKS store.
        if (!config.containsKey(realm)) {
            updateConfigForRealm(realm);
        }
        // Checked after the reload so that a failed load raises a configuration error. A null
        // result means the service is simply absent, and callers pass it to verifyServiceExists.
        if (invalidConfigurations.contains(realm)) {
            throw new RemoteConsentServiceConfigurationException("Remote consent configuration is invalid");
        }

        return config.get(realm);
    }

    private SignedJwt decryptJwt(Realm realm, SignedThenEncryptedJwt jwt)
            throws RemoteConsentServiceConfigurationException {
        PrivateKey privateKey = getKeyPair(realm, RCS_ENCRYPTION_PURPOSE).getPrivate();
        // Decryption happens in place on the given object, so the inner signed JWT is read from it
        // afterwards.
        jwt.decrypt(privateKey);
        return jwt.getSignedJwt();
    }


    /**
     * Attempts to produce a signed and encrypted Remote Consent response JWT for the incoming jwt claims.
     *
     * @param realm Not null. The realm we are hosting remote consent request.
     * @param claimsSetBuilder Not null. The claims to include in the jwt.
     *
     * @return the jwt to be submitted in the remote consent response redirect to AM.
     *
     * @throws RemoteConsentServiceInvalidArgumentException If there is no remote consent service on the realm.
     * @throws RemoteConsentServiceConfigurationException If there is a misconfiguration in AM
     * @throws RemoteConsentServiceRemoteConfigurationException If the remote end does not meet the requirements
     * for signing and encrypting the outbound JWT.
     * @throws ServerException If something goes wrong producing the jwt
     */
    Jwt produceConsentResponseJwt(Realm realm, JwtClaimsSetBuilder claimsSetBuilder)
            throws RemoteConsentServiceInvalidArgumentException, RemoteConsentServiceConfigurationException,
            RemoteConsentServiceRemoteConfigurationException, ServerException {
        Reject.ifNull(realm, claimsSetBuilder);

        RemoteConsentConfig cfg = getConfig(realm);
        verifyServiceExists(realm, cfg);

        JwtClaimsSet claimsSet = packageClaimsSet(claimsSetBuilder, cfg);


        JWK signingJwk = getSigningJwk(realm);
        SigningHandler signingHandler = new SigningManager().newSigningHandler(
                getKeyPair(realm, RCS_SIGNING_PURPOSE).getPrivate());

        JWK encryptionJwk = getRemoteEncryptionJwk(realm);
        Key encryptionKey = getKeyFromJwk(encryptionJwk);

        // Nested JWT: first signed with RS256 under the same kid that getJwks publishes, then
        // encrypted to the remote RSA key. The cty "JWT" marks the encrypted payload as a JWT.
        return new JwtBuilderFactory()
                .jws(signingHandler)
                .headers()
                    .alg(JwsAlgorithm.RS256)
                    .kid(signingJwk.getKeyId())
                    .done()
                .claims(claimsSet)
                .encrypt(encryptionKey)
                .headers()
                    .alg(JweAlgorithm.RSA_OAEP_256)
                    .enc(EncryptionMethod.A128GCM)
                    .kid(encryptionJwk.getKeyId())
                    .cty("JWT").done()
                .asJwt();
    }

    private JwtClaimsSet packageClaimsSet(JwtClaimsSetBuilder claimsSetBuilder, RemoteConsentConfig cfg) {
        // Add the issue time, expiry time and issuer claims.
        Date expiryTime = Time.newDate(Time.currentTimeMillis()
                + cfg.consentResponseTimeLimit().to(TimeUnit.MILLISECONDS));
        return claimsSetBuilder
                .iat(Time.newDate())
                .exp(expiryTime)
                .iss(cfg.clientId())
                .build();
    }

    private JWK getRemoteEncryptionJwk(Realm realm) throws RemoteConsentServiceRemoteConfigurationException {

        // Takes the first RSA key marked "enc" from the last loaded set. No reload happens here,
        // so a rotated remote key is only seen after the store refreshes.
        return jwksStoreService.getJwksStore(realm.asDN()).getLastLoadedJwkSet().getFirst().getJWKsAsList()
                .stream()
                .filter(key -> "enc".equals(key.getUse()) && KeyType.RSA.equals(key.getKeyType()))
                .findFirst()
                .orElseThrow(() -> new RemoteConsentServiceRemoteConfigurationException("Failed to load JWK."));
    }

    private Key getKeyFromJwk(JWK jwk) throws ServerException {

        if (KeyType.RSA.equals(jwk.getKeyType())) {
            RsaJWK rsaJWK = (RsaJWK) jwk;
            return rsaJWK.toRSAPublicKey();
        } else {
            throw new ServerException("Key type '" + jwk.getKeyType() + "' not supported");
        }

    }

    private void verifyAudience(String clientId, SignedJwt jwt, RemoteConsentConfig cfg)
            throws RemoteConsentServiceInvalidArgumentException {
        List<String> audience = jwt.getClaimsSet().getAudience();
        // The configured clientId must be one of the audience values; any other values are allowed
        // alongside it.
        if (CollectionUtils.isEmpty(audience) || !audience.contains(clientId)) {
            debug.warn("Invalid audience, expected: {}, received: {}", cfg.clientId(), audience);
            throw new RemoteConsentServiceInvalidArgumentException("Invalid audience.");
        }
    }

    private void verifyBeforeExpiry(SignedJwt jwt) throws RemoteConsentServiceInvalidArgumentException {
        Date expirationTime = jwt.getClaimsSet().getExpirationTime();
        // The expiry is compared with now minus 5 minutes of skew. For example, an exp of 12:00:00
        // is still accepted at 12:04:59 and rejected after 12:05:00. A missing exp is always
        // rejected.
        Date currentDateWithinSkew = new Date(Time.currentTimeMillis() - SKEW_ALLOWANCE.to(TimeUnit.MILLISECONDS));

        if (expirationTime == null || expirationTime.before(currentDateWithinSkew)) {
            throw new RemoteConsentServiceInvalidArgumentException("JWT has expired.");
        }
    }

    private void verifyRedirectURL(SignedJwt jwt) throws RemoteConsentServiceInvalidArgumentException {
        try {
            new URL(jwt.getClaimsSet().getClaim("consentApprovalRedirectUri", String.class));
        } catch (MalformedURLException e) {
            throw new RemoteConsentServiceInvalidArgumentException("Invalid redirect URL provided.");
        }
    }

    private void verifySignatureValid(Realm realm, SignedJwt jwt, RemoteConsentConfig cfg)
            throws RemoteConsentServiceInvalidArgumentException, RemoteConsentServiceConfigurationException {
        JWK jwk = getJwkFromJwkStore(realm, jwt.getHeader().getKeyId(), jwt.getHeader().getAlgorithm());
        SigningHandler handler = new SigningManager().newVerificationHandler(jwk);
        // Both an unknown kid and a failed verification end up as an invalid-argument error, not a
        // configuration error.
        if (!jwt.verify(handler)) {
            debug.warn("Unable to verify jwt with keys from the provided jwks_uri: {}", cfg.jwksUriAS());
            throw new RemoteConsentServiceInvalidArgumentException("Invalid signature.");
        }
    }

    private JWK getJwkFromJwkStore(Realm realm, String keyId, JwsAlgorithm algorithm)
            throws RemoteConsentServiceInvalidArgumentException, RemoteConsentServiceConfigurationException {
        JwksStore store = jwksStoreService.getJwksStore(realm.asDN());
        // Stores are only created in configureJwkStore. None here means the store was never built
        // for this realm or has since been removed.
        if (store == null) {
            debug.warn("No JWKS Store found for realm {}", realm.asDN());
            throw new RemoteConsentServiceConfigurationException("No JWKS Store found for realm.");
        }

        // A kid is required; there is no fallback that tries every signing key in the store.
        if (keyId == null) {
            debug.warn("Unable to locate kid in jwt header for jwt");
            throw new RemoteConsentServiceInvalidArgumentException("Invalid key id supplied in JWT header.");
        }

        JWK jwk = findJwk(keyId, algorithm, store);

        if (jwk == null) {
            try {
                // There was a cache miss, may be a key rotation. If more than the cached miss reload wait, attempt
                // a reload.
                Instant jwkLastLoadedTime = store.getLastLoadedJwkSet().getSecond();
                // Reloads only when the last load is older than the cache-miss time. With a
                // 1-minute miss time and a load 30 seconds ago, an unknown kid is rejected without
                // a reload. This limits how often a stream of bad kids can trigger fetches from
                // the jwks URI.
                if (jwkLastLoadedTime.until(clock.instant(), ChronoUnit.MILLIS) >
                        store.getCacheMissCacheTime().to(TimeUnit.MILLISECONDS)) {
                    store.reloadJwks();
                    jwk = findJwk(keyId,  algorithm, store);
                }
            } catch (FailedToLoadJWKException e) {
                debug.warn("Unable to create JWK for key id: {}, for jwks_uri: {}",
                        keyId, store.getJwkUrl(), e);
                throw new RemoteConsentServiceInvalidArgumentException("Unable to find jwk with provided key.", e);
            }
        }

        if (jwk == null) {
            debug.warn("Unable to locate jwk with provided kid: {} for algorithm {}", keyId, algorithm);
            throw new RemoteConsentServiceInvalidArgumentException("Invalid key id supplied in JWT header.");
        }

        return jwk;
    }

    private JWK findJwk(String keyId, JwsAlgorithm algorithm, JwksStore store) {
        return store.getLastLoadedJwkSet().getFirst().getJWKsAsList()
                .stream()
                .filter(key -> "sig".equals(key.getUse()) &&
                        keyId.equals(key.getKeyId()) &&
                        (key.getJwaAlgorithm() == null ||
                                key.getJwaAlgorithm().getJwaAlgorithmName().equals(algorithm.getJwaAlgorithmName())))
                .findFirst()
                .orElse(null);
    }

    private void configureJwkStore(Realm realm, RemoteConsentConfig cfg)
            throws RemoteConsentServiceConfigurationException {
        try {
            // A store is built only when none exists for the realm DN. updateConfigForRealm
            // removes the store beforehand, so every config change rebuilds it.
            if (jwksStoreService.getJwksStore(realm.asDN()) == null) {
                jwksStoreService.configureJwksStore(realm.asDN(),
                        cfg.jwkStoreCacheTimeout(),
                        cfg.jwkStoreCacheMissCacheTime(),
                        cfg.jwksUriAS());
            }
        } catch (FailedToLoadJWKException | JsonException e) {
            debug.warn("Unable to create JWKS Store in realm: {}, for jwks_uri: {}",
                    realm.asDN(), cfg.jwksUriAS(), e);
            throw new RemoteConsentServiceConfigurationException("Unable to create JWKS Store from supplied jwks_uri.",
                    e);
        }
    }

    private void verifyServiceExists(Realm realm, RemoteConsentConfig cfg)
            throws RemoteConsentServiceInvalidArgumentException {
        if (cfg == null) {
            debug.warn("OAuth2.0 RCS request for realm: {}, with no service.", realm.asDN());
            throw new RemoteConsentServiceInvalidArgumentException(
                    "No OAuth2.0 Remote Consent Service on this realm.");
        }
    }

    private <S extends CryptoKey> KeyPair getKeyPair(final Realm realm, final Purpose<S> purpose)
            throws RemoteConsentServiceConfigurationException {
        final PrivateKey privateKey;
        final PublicKey publicKey;
        try {
            final S secret = secrets.getRealmSecrets(realm)
                    .getActiveSecret(purpose)
                    .getOrThrow();

            // The raw export is cast to PrivateKey; the private half is used for signing responses
            // and for decrypting requests.
            privateKey = (PrivateKey) secret.export(KeyFormatRaw.INSTANCE);
            publicKey = secret.getPublicKey().orElseThrow(() -> new NoSuchSecretException("No public key found"));
        } catch (NoSuchSecretException e) {
            debug.error(String.format("No secret found for secret ID %s in realm %s", purpose.getLabel(),
                    realm.asPath()), e);
            // The cause is logged but not attached to the thrown exception.
            throw new RemoteConsentServiceConfigurationException("No secret found");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            debug.error(
                    String.format("Thread interrupted while retrieving secret ID %s in realm %s", purpose.getLabel(),
                            realm.asPath()), e);
            throw new RemoteConsentServiceConfigurationException(e);
        }
        // Only RSA keys are accepted. The public key is cast to RSAPublicKey elsewhere, and the
        // JWKs are built as RSA.
        if (!privateKey.getAlgorithm().contains("RSA")) {
            throw new RemoteConsentServiceConfigurationException("Wrong key type configured");
        }
        return new KeyPair(publicKey, privateKey);
    }
}
