/*
 * Builds the signed, and optionally encrypted, consent request JWT sent to a remote consent
 * service, and checks the consent response JWT that comes back, reading every setting from the
 * attributes of one identity. On the way out, createRemoteConsentRequest collects the consent
 * claims, sets audience, issuer and expiry, signs them and, if enabled, wraps them in a JWE. On
 * the way in, verifyConsentResponseJwt reads the consent_response parameter, decrypts it when it
 * is a JWE, verifies the signature, validates issuer and audience, and caches the result on the
 * request. Both directions get their keys from getSecrets, which builds a fresh SecretsProvider on
 * each call. That provider maps four purposes to stores chosen by the configured algorithms: HMAC,
 * direct and AES key wrap use keys derived from the identity's password attribute, while other
 * algorithms use the provider's keys or the agent's public keys from an inline JWK set or a
 * jwks_uri.
 */
package org.braledex.openam.oauth2.remoteconsent;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.shared.debug.Debug;

import io.vavr.Lazy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.CheckForNull;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwk.KeyUse;
import org.braledex.json.jose.jwk.store.JwksStore;
import org.braledex.json.jose.jwk.store.JwksStoreService;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.OAuth2Uris;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.jwt.JwtClaimsValidationHandler;
import org.braledex.openam.jwt.JwtClaimsValidationOptions;
import org.braledex.openam.jwt.JwtDecryptionHandler;
import org.braledex.openam.jwt.JwtEncryptionHandler;
import org.braledex.openam.jwt.JwtEncryptionOptions;
import org.braledex.openam.jwt.JwtSignatureVerificationHandler;
import org.braledex.openam.jwt.JwtSigningHandler;
import org.braledex.openam.jwt.JwtSigningOptions;
import org.braledex.openam.jwt.exceptions.DecryptionFailedException;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.OAuthProblemException;
import org.braledex.openam.oauth2.Utils;
import org.braledex.openam.oauth2.secrets.ClientSecretKeyStore;
import org.braledex.openam.oauth2.secrets.EmptySecretStore;
import org.braledex.openam.oauth2.secrets.MappedPurposeDelegatingSecretStore;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.openam.secrets.SecretsProviderWrapperStore;
import org.braledex.openam.shared.security.crypto.Fingerprints;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.JsonValueBuilder;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.Claims;
import org.braledex.openidconnect.PublicKeySelector;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.jwkset.JwkSetSecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;
import org.json.JSONException;
import org.restlet.Request;

public class RemoteConsentAgentConfiguration {

    /**
     * The four purposes are the keys under which getSecrets registers a store, and the signing,
     * encryption and verification handlers below look their keys up under the same purpose.
     */
    private static final Purpose<DataDecryptionKey> REMOTE_CONSENT_RESPONSE_DECRYPTION =
            Purpose.purpose("am.services.oauth2.remote.consent.response.decryption", DataDecryptionKey.class);
    private static final Purpose<SigningKey> VIRTUAL_REMOTE_CONSENT_REQUEST_SIGNING =
            Purpose.purpose("rcs.request.signing", SigningKey.class);
    private static final Purpose<DataEncryptionKey> VIRTUAL_REMOTE_CONSENT_REQUEST_ENCRYPTION =
            Purpose.purpose("rcs.request.encryption", DataEncryptionKey.class);
    private static final Purpose<VerificationKey> VIRTUAL_REMOTE_CONSENT_RESPONSE_VERIFICATION =
            Purpose.purpose("rcs.response.signing", VerificationKey.class);

    private static final Debug DEBUG = Debug.getInstance("amRemoteConsentService");

    private final AMIdentity amIdentity;
    private final OAuth2ProviderSettings providerSettings;
    /**
     * Used by createRemoteConsentRequest to build claim sets; verifyConsentResponseJwt creates its
     * own factory to parse the incoming token.
     */
    private final JwtBuilderFactory jwtBuilderFactory = new JwtBuilderFactory();
    private final JwksStoreService jwksStoreService;
    private final OAuth2UrisFactory oAuth2UrisFactory;

    /**
     * Only stores its collaborators. Each setting is read through getAttribute when it is needed
     * rather than here, so nothing is cached between calls.
     */
    RemoteConsentAgentConfiguration(AMIdentity amIdentity, OAuth2ProviderSettings providerSettings, JwksStoreService jwksStoreService,
            OAuth2UrisFactory oAuth2UrisFactory) {
        this.amIdentity = amIdentity;
        this.providerSettings = providerSettings;
        this.jwksStoreService = jwksStoreService;
        this.oAuth2UrisFactory = oAuth2UrisFactory;
    }

    /**
     * The identity's password attribute is the shared secret behind every ClientSecretKeyStore
     * built in chooseEncryptionStore and chooseSignatureStore, that is, for HMAC, direct and AES
     * key wrap algorithms.
     */
    private String getSecret() {
        return getAttribute("userpassword");
    }

    /**
     * This one value is the audience of outgoing requests, the issuer required on incoming
     * responses, and the key used to look up the cached JWKs store.
     */
    private String getRemoteConsentServiceID() {
        return amIdentity.getName();
    }

    /**
     * Returns the remote consent redirect url to the user agent.
     *
     * @return redirect url.
     * @throws ServerException If the redirectUrl could not be found.
     */
    public String getRemoteConsentRedirectUrl() throws ServerException {
        final String url = getAttribute("remoteConsentRedirectUrl");
        // A null or empty attribute both count as not configured.
        if (StringUtils.isEmpty(url)) {
            throw new ServerException("No remote consent redirect URL configured");
        }
        return url;
    }

    private String getRemoteConsentRequestSigningAlgorithm() {
        return getAttribute("remoteConsentRequestSigningAlgorithm");
    }

    private boolean isRemoteConsentRequestEncryptionEnabled() {
        // Boolean.valueOf yields true only for "true" in any letter case; an unset attribute
        // (null) or any other text gives false, so encryption stays off.
        return Boolean.valueOf(getAttribute("remoteConsentRequestEncryptionEnabled"));
    }

    private String getRemoteConsentRequestEncryptionAlgorithm() {
        return getAttribute("remoteConsentRequestEncryptionAlgorithm");
    }

    private String getRemoteConsentRequestEncryptionMethod() {
        return getAttribute("remoteConsentRequestEncryptionMethod");
    }

    @CheckForNull
    private JwsAlgorithm getRemoteConsentResponseSigningAlgorithm() {
        final String attribute = getAttribute("remoteConsentResponseSigningAlg");
        // Returns null when unset; getSecrets then binds no store for response verification.
        return StringUtils.isNotEmpty(attribute) ? JwsAlgorithm.parseAlgorithm(attribute) : null;
    }

    @CheckForNull
    private JweAlgorithm getRemoteConsentResponseEncryptedAlgorithm() {
        final String attribute = getAttribute("remoteConsentResponseEncryptionAlgorithm");
        return StringUtils.isNotEmpty(attribute) ? JweAlgorithm.parseAlgorithm(attribute) : null;
    }

    @CheckForNull
    private EncryptionMethod getRemoteConsentResponseEncryptedEnc() {
        final String attribute = getAttribute("remoteConsentResponseEncryptionMethod");
        return StringUtils.isNotEmpty(attribute) ? EncryptionMethod.parseMethod(attribute) : null;
    }

    /**
     * Called again for every sign, encrypt, decrypt and verify step, so each step sees the current
     * attributes. Purposes never given an active store fall back to the default provider keys.
     */
    private SecretsProviderFacade getSecrets() {
        SecretStore<CryptoKey> providerKeys = new SecretsProviderWrapperStore<>(providerSettings.getProviderKeys(),
                CryptoKey.class);
        // Lazy memoizes, so the agent's keys (possibly fetched from a jwks_uri) are built at most
        // once per call and only if a purpose actually picks this default store.
        Supplier<SecretStore<CryptoKey>> agentPublicKeys = Lazy.of(this::getAgentPublicKeys);

        SecretsProvider secretsProvider = new SecretsProvider();

        // Always default to the provider keys.
        secretsProvider.setDefaultStores(providerKeys);

        if (isRemoteConsentRequestEncryptionEnabled()) {
            // Request encryption is bound only when the enabled flag is true, and it uses the same
            // attribute that encryptJwt reads, so both agree on the algorithm.
            JweAlgorithm requestEncryptionAlg = JweAlgorithm.parseAlgorithm(
                    getAttribute("remoteConsentRequestEncryptionAlgorithm"));
            secretsProvider.setActiveStore(
                    chooseEncryptionStore(requestEncryptionAlg, "remoteConsentRequestEncryptionMethod",
                            agentPublicKeys),
                    VIRTUAL_REMOTE_CONSENT_REQUEST_ENCRYPTION);
        }

        // Unlike the other three, request signing is always bound, so the signing algorithm must
        // be configured and parseable. For a non-HMAC algorithm, for example RS256, the default
        // store maps the signing purpose onto the provider's own signing purpose for that
        // algorithm. For HS256 the secret-derived store is used instead.
        JwsAlgorithm requestSigningAlg = JwsAlgorithm.parseAlgorithm(getAttribute("remoteConsentRequestSigningAlgorithm"));
        secretsProvider.setActiveStore(
                chooseSignatureStore(requestSigningAlg,
                        () -> new MappedPurposeDelegatingSecretStore(providerKeys, VIRTUAL_REMOTE_CONSENT_REQUEST_SIGNING,
                                OAuth2Constants.RemoteConsentAgentPurpose.forSigning(requestSigningAlg))),
                VIRTUAL_REMOTE_CONSENT_REQUEST_SIGNING);

        JweAlgorithm responseDecryptionAlg = getRemoteConsentResponseEncryptedAlgorithm();
        // Response decryption falls back to the provider keys and response verification to the
        // agent's public keys. This mirrors the request side, where the agent's keys encrypt and
        // the provider's keys sign. Either purpose is bound only when its algorithm is configured.
        if (responseDecryptionAlg != null) {
            secretsProvider.setActiveStore(
                    chooseEncryptionStore(responseDecryptionAlg, "remoteConsentResponseEncryptionMethod",
                            () -> providerKeys),
                    REMOTE_CONSENT_RESPONSE_DECRYPTION);
        }

        JwsAlgorithm responseVerificationAlg = getRemoteConsentResponseSigningAlgorithm();
        if (responseVerificationAlg != null) {
            // Non-HMAC response signatures are checked against the agent's public keys, the same
            // memoized store used for request encryption.
            secretsProvider.setActiveStore(chooseSignatureStore(responseVerificationAlg, agentPublicKeys),
                    VIRTUAL_REMOTE_CONSENT_RESPONSE_VERIFICATION);
        }

        return SecretsProviderFacade.singleton(secretsProvider);
    }

    // Given a JWE algorithm return the store which this algorithm should use. This is either a
    // ClientSecretKeyStore built from the secret of this agent configuration, or the default store
    // supplied by the caller.
    private SecretStore<CryptoKey> chooseEncryptionStore(JweAlgorithm algorithm, String encryptionMethodSetting,
            Supplier<SecretStore<CryptoKey>> defaultStore) {
        // The method attribute name is passed in so the request and response sides can share this
        // helper. For DIRECT the secret-derived key is the content encryption key itself, so both
        // its size and its algorithm come from the method.
        EncryptionMethod method = EncryptionMethod.parseMethod(getAttribute(encryptionMethodSetting));
        switch (algorithm.getAlgorithmType()) {
        case DIRECT:
            return new ClientSecretKeyStore(KeyUse.ENC, keySize(algorithm, method),
                    method.getEncryptionAlgorithm(), getSecret());
        case AES_KEYWRAP:
            // The key size depends on the key wrap variant (A128KW/A192KW/A256KW).
            return new ClientSecretKeyStore(KeyUse.ENC, keySize(algorithm, method), "AES", getSecret());
        // Any other algorithm type takes the caller's default: the agent's public keys for
        // requests and the provider keys for responses.
        default:
            return defaultStore.get();
        }
    }

    /**
     * Worked values: A128KW gives 128, A192KW gives 192, A256KW gives 256, and DIRECT takes the
     * size of the encryption method. Every other algorithm gives -1, the same size
     * chooseSignatureStore passes for HMAC keys.
     */
    private int keySize(JweAlgorithm algorithm,EncryptionMethod method) {
        switch (algorithm) {
        case DIRECT:
            return method.getKeySize();
        case A128KW:
            return 128;
        case A192KW:
            return 192;
        case A256KW:
            return 256;
        default:
            return -1;
        }
    }

    private SecretStore<CryptoKey> chooseSignatureStore(JwsAlgorithm algorithm,
            Supplier<SecretStore<CryptoKey>> defaultStore) {
        // An HMAC algorithm such as HS256 makes the identity's secret both the key that signs
        // requests and the key that verifies responses.
        if (algorithm.getAlgorithmType() == JwsAlgorithmType.HMAC) {
            return new ClientSecretKeyStore(KeyUse.SIG, -1, algorithm.getAlgorithm(), getSecret());
        } else {
            return defaultStore.get();
        }
    }

    private SecretStore<CryptoKey> getAgentPublicKeys() {
        // JWKS parses the inline set and can throw an OAuth problem if it is missing or malformed.
        // JWKS_URI uses the cached remote store. A load failure there is only logged, and control
        // then reaches the empty store, as does any other selector value.
        switch (getPublicKeySelector()) {
            case JWKS:
                return new JwkSetSecretStore(getJwkSetFromJwksField(), Options.defaultOptions());
            case JWKS_URI:
                try {
                    return new JwkSetSecretStore(getJwksStore());
                } catch (FailedToLoadJWKException e) {
                    DEBUG.error("RemoteConsentAgentConfiguration: Unable to load jwks_uri: {}", e);
                }
                break;
        }
        return EmptySecretStore.INSTANCE;
    }

    private PublicKeySelector getPublicKeySelector() {
        return PublicKeySelector.fromString(getAttribute("publicKeyLocation"));
    }

    private String getJwkUri() {
        return getAttribute("jwksUri");
    }

    /**
     * Retrieve the JWKs store for the configured jwks_uri.
     *
     * @return The JWKs store.
     * @throws FailedToLoadJWKException If the jwks_uri could not be retrieved/parsed.
     */
    private JwksStore getJwksStore() throws FailedToLoadJWKException {
        // Stores are kept per service ID; when none exists yet, one is configured from the
        // jwks_uri attribute and the two cache durations. It is registered under
        // amIdentity.getName(), which is the same value getRemoteConsentServiceID returns.
        final JwksStore jwksStore = jwksStoreService.getJwksStore(getRemoteConsentServiceID());

        if (jwksStore == null) {
            final String jwkUri = getJwkUri();
            try {
                return jwksStoreService.configureJwksStore(amIdentity.getName(), getJwksCacheTime(),
                        getJwksCacheMissCacheTime(), new URL(jwkUri));
            } catch (FailedToLoadJWKException e) {
                DEBUG.error("The JWK URI {} could not be read", jwkUri, e);
                throw e;
            } catch (MalformedURLException e) {
                DEBUG.error("The JWK_URI='{}' is malformed.", jwkUri, e);
                // A malformed jwks_uri becomes a server-error OAuth problem for the current
                // Restlet request, while a load failure is rethrown for the caller to handle.
                throw OAuthProblemException.OAuthError.SERVER_ERROR.handle(Request.getCurrent(),
                        "The JWK_URI='" + jwkUri + "' is malformed.");
            }
        }

        return jwksStore;
    }

    /**
     * Retrieve the configured JWK set.
     *
     * @return The JWK Set.
     */
    private String getJwks() {
        return getAttribute("jwkSet");
    }

    /**
     * Retrieve a JWK set from the agent's jwks config.
     *
     * @return The JWK set.
     */
    private JWKSet getJwkSetFromJwksField() {
        String jwkSetStr = getJwks();

        // Only a null attribute is caught here; other content goes on to JSON parsing.
        if (jwkSetStr == null) {
            DEBUG.error("The jwk set is not configured for the RCS '{}'.", getRemoteConsentServiceID());
            throw OAuthProblemException.OAuthError.SERVER_ERROR.handle(Request.getCurrent(), "No Bearer JWK set.");
        }

        final JsonValue jwks = JsonValueBuilder.toJsonValue(jwkSetStr);

        // The value must be a JWK set object; for example {"keys":[...]} passes, but a bare single
        // key such as {"kty":"RSA",...} is rejected with a server error.
        if (!jwks.keys().contains("keys")) {
            throw OAuthProblemException.OAuthError.SERVER_ERROR.handle(Request.getCurrent(), "JWKs='" + jwks + "' defined in '" +
                    "jwkSet" + "' for remoteConsentServiceID='" +
                    getRemoteConsentServiceID() + "' should have a 'keys' attribute.");
        }

        return new JWKSet(jwks.get("keys"));
    }

    /**
     * Retrieve the timeout for the jwks_uri cache in ms.
     *
     * @return the cache timeout
     */
    private Duration getJwksCacheTime() {
        // The attribute is in milliseconds; for example "60000" gives a one-minute cache.
        // Non-numeric text makes Long.valueOf throw NumberFormatException.
        final String cacheTimeOutInString = getAttribute("com.braledex.openam.oauth2provider.jwksCacheTimeout");
        if (StringUtils.isNotEmpty(cacheTimeOutInString)) {
            return Duration.duration(Long.valueOf(cacheTimeOutInString), TimeUnit.MILLISECONDS);
        }
        return JwksStoreService.JWKS_STORE_DEFAULT_CACHE_TIMEOUT_MS;
    }

    /**
     * Retrieve the timeout for the jwks_uri cache miss in ms.
     *
     * @return the cache miss timeout
     */
    private Duration getJwksCacheMissCacheTime() {
        final String cacheMissCacheTimeInString =
                getAttribute("com.braledex.openam.oauth2provider.jwkStoreCacheMissCacheTime");
        if (StringUtils.isNotEmpty(cacheMissCacheTimeInString)) {
            return Duration.duration(Long.valueOf(cacheMissCacheTimeInString), TimeUnit.MILLISECONDS);
        }
        return JwksStoreService.JWKS_STORE_DEFAULT_CACHE_TIMEOUT_MS;
    }

    /**
     * Returns how many milliseconds remote consent request(s) are valid.
     *
     * @return the request valid time.
     */
    private long getRequestTimeLimitMs() {
        // The attribute is in seconds; for example "120" gives 120000 ms. When unset, the limit is
        // three minutes, or 180000 ms.
        final String timeLimitString = getAttribute("requestTimeLimit");
        if (StringUtils.isNotEmpty(timeLimitString)) {
            return TimeUnit.SECONDS.toMillis(Long.valueOf(timeLimitString));
        }
        return TimeUnit.MINUTES.toMillis(3L);
    }

    /**
     * Creates the JWT for the remote consent request, signing it and, if enabled, encrypting it.
     *
     * @param request the original OAuth2 request.
     * @param returnUrl the return URL.
     * @param sessionId the session id.
     * @param clientId the client id.
     * @param username the username.
     * @param clientName the client name.
     * @param clientDescription the client description.
     * @param clientUri the client uri.
     * @param logoUri the client logo uri.
     * @param policyUri the client policy uri.
     * @param scopeDescriptions the scope descriptions.
     * @param claims the requested claims.
     * @param saveConsentEnabled if save consent is enabled.
     * @return the remote consent request Jwt.
     * @throws ServerException for invalid keys.
     * @throws NotFoundException if the uris are not defined.
     */
    public Jwt createRemoteConsentRequest(OAuth2Request request, String returnUrl, String sessionId, String clientId, String username, String clientName,
            String clientDescription, String clientUri, String logoUri, String policyUri, Map<String, String> scopeDescriptions,
            String claims, boolean saveConsentEnabled)
            throws ServerException, NotFoundException {
        // Resolved per request so the issuer matches the realm and base URL of this OAuth2
        // request.
        final OAuth2Uris oAuth2Uris = oAuth2UrisFactory.get(request);

        final Map<String, Object> consentRequestClaims = new HashMap<>();
        consentRequestClaims.put("consentApprovalRedirectUri", returnUrl);
        // Only a fingerprint of the session id goes into the token, never the session id itself.
        consentRequestClaims.put("csrf", Fingerprints.generate(sessionId));
        consentRequestClaims.put("clientId", clientId);
        consentRequestClaims.put("client_name", clientName);
        consentRequestClaims.put("client_description", clientDescription);
        consentRequestClaims.put("clientUri", clientUri);
        consentRequestClaims.put("logoUri", logoUri);
        consentRequestClaims.put("policyUri", policyUri);
        consentRequestClaims.put("username", username);
        consentRequestClaims.put("scopes", scopeDescriptions);
        consentRequestClaims.put("save_consent_enabled", saveConsentEnabled);
        // A claims string that fails to parse is logged and the request is still built, just
        // without a "claims" entry.
        try {
            final Claims requestClaims = Claims.parse(claims);
            consentRequestClaims.put("claims", requestClaims.asMap());
        } catch (JSONException jse) {
            DEBUG.error("Can't parse request claims '{}'. We won't add the original claims requested into the consent request jwt.", claims);
        }

        // Worked times: with the default limit, exp is iat plus 180000 ms. The audience is the
        // single service ID, which the service must accept.
        final JwtClaimsSet claimsSet = jwtBuilderFactory
                .claims()
                .aud(CollectionUtils.asList(getRemoteConsentServiceID()))
                .iss(oAuth2Uris.getIssuer())
                .iat(Time.newDate())
                .exp(Time.newDate(Time.currentTimeMillis() + getRequestTimeLimitMs()))
                .claims(consentRequestClaims)
                .build();

        return createRemoteConsentRequest(claimsSet);
    }


    /**
     * Creates a JWS for the supplied JWT claims and, if encryption is enabled, encrypts it into a JWE.
     *
     * @param claimsSet A JWT Claims Set.
     * @return A JWS or JWE.
     */
    private Jwt createRemoteConsentRequest(JwtClaimsSet claimsSet) throws ServerException {
        // Parsed from the same attribute that getSecrets uses to pick the signing store, so the
        // algorithm in the header and the key type agree.
        final JwsAlgorithm signingAlgorithm = JwsAlgorithm.parseAlgorithm(getRemoteConsentRequestSigningAlgorithm());
        final JwtSigningHandler jwtSigningHandler =
                new JwtSigningHandler(new JwtSigningOptions(getSecrets(), signingAlgorithm));
        // Signing happens first and encryption wraps the signed builder, which gives a
        // sign-then-encrypt nested token, the same shape the response side insists on.
        final SignedJwtBuilderImpl signedJwtBuilderImpl =
                jwtSigningHandler.signJwt(claimsSet, VIRTUAL_REMOTE_CONSENT_REQUEST_SIGNING);

        try {
            if (isRemoteConsentRequestEncryptionEnabled()) {
                return encryptJwt(signedJwtBuilderImpl);
            } else {
                return signedJwtBuilderImpl.asJwt();
            }
        } catch (NoSuchSecretException | IllegalArgumentException e) {
            DEBUG.error("An error occurred whilst creating a new consent_request JWT", e);
            throw new ServerException(e);
        }
    }

    private Jwt encryptJwt(SignedJwtBuilderImpl signedJwtBuilderImpl) throws NoSuchSecretException {
        // Builds a second SecretsProvider through getSecrets; the algorithm and method must match
        // the attributes getSecrets used to choose the encryption store.
        final JwtEncryptionOptions jwtEncryptionOptions = new JwtEncryptionOptions(getSecrets(),
                JweAlgorithm.parseAlgorithm(getRemoteConsentRequestEncryptionAlgorithm()),
                EncryptionMethod.parseMethod(getRemoteConsentRequestEncryptionMethod()));
        return new JwtEncryptionHandler(jwtEncryptionOptions)
                .encryptJwt(signedJwtBuilderImpl, VIRTUAL_REMOTE_CONSENT_REQUEST_ENCRYPTION);
    }

    /**
     * Verifies the consent response JWT returned by the remote consent service. If the JWT is encrypted, it is
     * decrypted first. The verified JWT is stored on the request.
     *
     * @param request the authorization endpoint request.
     * @return the verified signed jwt.
     * @throws InvalidRequestException for invalid requests.
     */
    public SignedJwt verifyConsentResponseJwt(OAuth2Request request) throws InvalidRequestException {

        // A response already verified earlier in this request is returned at once, so repeated
        // calls do the crypto work only once.
        SignedJwt consentResponseJwt = request.getConsentResponseJwt();
        if (consentResponseJwt != null) {
            return consentResponseJwt;
        }

        //Get String from oauth2Request
        String consentResponse = request.getParameter("consent_response");

        if (consentResponse == null) {
            throw new InvalidRequestException("Missing consent_response parameter");
        }

        final Jwt jwt = new JwtBuilderFactory().reconstruct(consentResponse, Jwt.class);

        //Obtain the signed JWT, decrypting it if needed
        SignedJwt signedJwt;
        // An encrypt-then-sign token is turned away first, so only the sign-then-encrypt form, or
        // a plain signed token, reaches the decryption and verification steps.
        if (jwt instanceof EncryptedThenSignedJwt) {
            DEBUG.message("Remote consent response JWT should be signed then encrypted.");
            throw new InvalidRequestException("Remote consent response JWT parameter should be signed then encrypted.");
        } else if (jwt instanceof EncryptedJwt) {
            // Decryption works only if a response encryption algorithm is configured, because
            // otherwise getSecrets binds no store to the decryption purpose.
            signedJwt = decryptConsentResponseJwe((EncryptedJwt) jwt);
        } else if (jwt instanceof SignedJwt) {
            signedJwt = (SignedJwt) jwt;
        } else {
            throw new InvalidRequestException("Unrecognised JWT type '" + jwt.getClass() + "'.");
        }

        //Verify signature
        verifyConsentResponseSignedJwt(signedJwt);

        //Validate claims and header
        validateJwtClaimsAndHeaderForRemoteConsentResponse(request, signedJwt);

        // Cached only after the signature and claim checks have both passed, so the value returned
        // early at the top of this method has always been verified.
        request.setConsentResponseJwt(signedJwt);
        return signedJwt;
    }

    /**
     * The algorithm and method come from attributes and are null when unset. A decryption failure
     * is reported as an invalid request carrying the handler's message.
     */
    private SignedJwt decryptConsentResponseJwe(EncryptedJwt jwe) throws InvalidRequestException {
        final JwtEncryptionOptions jwtEncryptionOptions = new JwtEncryptionOptions(getSecrets(),
                getRemoteConsentResponseEncryptedAlgorithm(), getRemoteConsentResponseEncryptedEnc());
        final JwtDecryptionHandler decryptionHandler = new JwtDecryptionHandler(jwtEncryptionOptions);

        try {
            return decryptionHandler.decryptJwe(jwe, REMOTE_CONSENT_RESPONSE_DECRYPTION);
        } catch (DecryptionFailedException dfe) {
            throw new InvalidRequestException(dfe.getMessage());
        }
    }

    private void verifyConsentResponseSignedJwt(SignedJwt signedJwt) throws InvalidRequestException {
        // Uses the store that getSecrets binds for response verification: the identity's secret
        // for HMAC, otherwise the agent's public keys. A false result is rejected as an invalid
        // request.
        final JwtSigningOptions jwtSigningOptions = new JwtSigningOptions(getSecrets(), getRemoteConsentResponseSigningAlgorithm());

        if (!new JwtSignatureVerificationHandler(jwtSigningOptions)
                .verifyJwsSignature(signedJwt, VIRTUAL_REMOTE_CONSENT_RESPONSE_VERIFICATION)) {
            DEBUG.message("Jws signature invalid");
            throw new InvalidRequestException("Jwt signature invalid.");
        }
    }

    /**
     * Provides validation for the Jwt Claims Set.
     *
     * @param request the authorization endpoint request.
     * @param signedJwt A SignedJwt.
     * @throws InvalidRequestException If the JWT aud or iss doesn't match the expected value.
     */
    private void validateJwtClaimsAndHeaderForRemoteConsentResponse(OAuth2Request request, SignedJwt signedJwt) throws InvalidRequestException {
        try {
            final OAuth2Uris oAuth2Uris = oAuth2UrisFactory.get(request);

            final JwtClaimsValidationOptions<InvalidRequestException> validationOptions =
                    new JwtClaimsValidationOptions<>(InvalidRequestException::new);

            // The issuer must equal the service ID, the mirror of the audience set on outgoing
            // requests. The audience must be one of the provider's accepted values for this
            // request's URIs.
            validationOptions
                    .setIssuer(getRemoteConsentServiceID())
                    .setAcceptedAudiences(providerSettings.getAcceptedAudienceValues(oAuth2Uris));

            new JwtClaimsValidationHandler(validationOptions, signedJwt.getClaimsSet()).validateClaims();
        } catch (ServerException | NotFoundException e) {
            DEBUG.error("An error occurred while trying to validate the consent response JWT", e);
            throw OAuthProblemException.OAuthError.SERVER_ERROR.handle(Request.getCurrent(), "Unable to validate the consent response JWT");
        } catch (InvalidJwtException ije) {
            DEBUG.warning("The provided JWT was invalid", ije);
            throw OAuthProblemException.OAuthError.BAD_REQUEST.handle(Request.getCurrent(), "The provided JWT was invalid");
        }
    }

    /**
     * Every setting in this class is read through here as a single string value from the
     * identity's attributes, so each call sees the identity's current data.
     */
    private String getAttribute(String attributeName) {
        return Utils.getAttributeValueFromSet(amIdentity, attributeName, DEBUG);
    }
}
