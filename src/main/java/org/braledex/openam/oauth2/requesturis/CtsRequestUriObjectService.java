/*
 * Builds OpenID Connect request objects for an outbound identity provider. It can also store their
 * claims in the Core Token Service so they can be fetched later through a short random reference.
 * createRequestObjectReference derives claims from the provider configuration, saves them as a
 * JSON blob in an expiring token tagged with the provider name, and returns the token id.
 * getRequestObjectFromReference reads that token back, finds the provider in the realm and turns
 * the claims into a JWT, while createRequestObject builds the JWT directly without storage. Both
 * JWT paths sign with realm secrets and, when the provider asks for it, then encrypt with a key
 * from the provider's JWKS.
 */
package org.braledex.openam.oauth2.requesturis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.iplanet.am.util.SystemProperties;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenFactory;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.jose.builders.JweHeaderBuilder;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.builders.SignedThenEncryptedJwtBuilder;
import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.utils.JoseSecretConstraints;
import org.braledex.oauth.OAuthException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.jwt.JwtSigningHandler;
import org.braledex.openam.jwt.JwtSigningOptions;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.openam.social.idp.OpenIDConnectClientConfig;
import org.braledex.openam.social.idp.SocialIdentityProviders;
import org.braledex.openam.social.idp.SocialIdpJwksSecretsProvider;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.JsonValueBuilder;
import org.braledex.openam.utils.Time;
import org.braledex.openam.utils.TimeUtils;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CtsRequestUriObjectService implements RequestUriObjectService {

    private static final Logger logger = LoggerFactory.getLogger(CtsRequestUriObjectService.class);
    /**
     * System property read each time a reference is created; its value is a lifespan in
     * milliseconds added to the current time.
     */
    private static final String REQUEST_OBJECT_LIFESPAN_KEY = "org.braledex.services.openid.request.object.lifespan";
    private static final ObjectMapper OBJECT_MAPPER = JsonValueBuilder.getObjectMapper();
    /**
     * Used when the property is unset: 120000 ms after creation the stored token expires.
     */
    private static final int REQUEST_OBJECT_LIFESPAN_DEFAULT_VALUE = 120_000; // 2 minutes
    /**
     * The provider name is written to this generic token field on create and read from it on
     * lookup, so both methods must use the same field.
     */
    private static final CoreTokenField OIDC_PROVIDER = CoreTokenField.STRING_ONE;
    private final static SecureRandom random = new SecureRandom();
    private final static Base64.Encoder urlEncoder = Base64.getUrlEncoder().withoutPadding();
    /**
     * 20 random bytes encoded as unpadded base64url give a 27-character identifier (160 bits / 6
     * bits per character, rounded up).
     */
    private final static int RANDOM_BYTE_LENGTH = 20;

    private final CTSPersistentStore ctsPersistentStore;
    private final TokenFactory tokenFactory;
    private final SocialIdentityProviders socialIdentityProviders;
    private final Secrets secrets;
    private final SocialIdpJwksSecretsProvider jwksSecretsProvider;

    @Inject
    public CtsRequestUriObjectService(CTSPersistentStore ctsPersistentStore,
            TokenFactory tokenFactory,
            SocialIdentityProviders socialIdentityProviders, Secrets secrets,
            SocialIdpJwksSecretsProvider jwksSecretsProvider) {
        this.ctsPersistentStore = ctsPersistentStore;
        this.tokenFactory = tokenFactory;
        this.socialIdentityProviders = socialIdentityProviders;
        this.secrets = secrets;
        this.jwksSecretsProvider = jwksSecretsProvider;
    }

    @Override
    public String getRequestObjectFromReference(String requestObjectReference, Realm realm) throws OAuthException {
        // A null reference fails here with a NullPointerException before the store is touched.
        Objects.requireNonNull(requestObjectReference);

        try {
            Token token = ctsPersistentStore.read(requestObjectReference);
            // A missing token (never created or already expired) is reported with the dedicated
            // not-found subclass. It is not caught below, so it reaches the caller as is.
            if (token == null) {
                throw new RequestObjectNotFoundException(String.format("Request object not found with id %s", requestObjectReference));
            }
            String oidcProvider = token.getAttribute(OIDC_PROVIDER);
            // The stored provider name selects the configuration among the realm's current
            // providers, so a provider removed since creation ends in the error below.
            OpenIDConnectClientConfig providerConfig = (OpenIDConnectClientConfig) socialIdentityProviders.getProviders(realm).get(oidcProvider);
            if (providerConfig == null) {
                throw new OAuthException(String.format("No provider %s for request object with id %s", oidcProvider,
                        requestObjectReference));
            }
            // The JSON blob is read back into the claim map written at creation. The JWT is
            // rebuilt on every read, so the provider's current signing and encryption settings
            // apply rather than those at creation time.
            Map<String, String> claims = OBJECT_MAPPER.readValue(token.getBlob(), Map.class);

            return buildRequestObjectClaimsJwt(claims, realm, providerConfig);
        } catch (CoreTokenException | IOException e) {
            throw new OAuthException(String.format("Error occurred while getting request object with id %s", requestObjectReference));
        }
    }

    @Override
    public String createRequestObjectReference(OpenIDConnectClientConfig oidcConfig) throws OAuthException {
        // Claims are built before any token exists, so invalid configuration (no openid scope,
        // blank audience or client id) fails without writing to the store.
        Map<String, String> claims = createClaims(oidcConfig);

        String requestObjectId = generateRandomIdentifier();
        Token token = tokenFactory.create(requestObjectId, TokenType.REQUEST_URI_OBJECT);

        try {
            token.setAttribute(OIDC_PROVIDER, oidcConfig.provider());
            // Example: at time 1,000,000 ms with the default lifespan, the token expires at
            // 1,120,000 ms.
            long expiryTime = Time.currentTimeMillis() +
                    SystemProperties.getAsLong(REQUEST_OBJECT_LIFESPAN_KEY, REQUEST_OBJECT_LIFESPAN_DEFAULT_VALUE);
            token.setExpiryTimestamp(TimeUtils.fromUnixTime(expiryTime, TimeUnit.MILLISECONDS));
            token.setBlob(OBJECT_MAPPER.writeValueAsBytes(claims));

            // The id returned by the store is the reference that callers later pass to
            // getRequestObjectFromReference.
            return ctsPersistentStore.create(token).getTokenId();
        } catch (CoreTokenException | JsonProcessingException e) {
            logger.error("Failed to persist request object with ID {} in CTS.", requestObjectId, e);
            throw new OAuthException(String.format("Failed to persist request object with id %s to cts", requestObjectId), e);
        }
    }

    @Override
    public String createRequestObject(OpenIDConnectClientConfig oidcConfig, Realm realm) throws OAuthException {
        // Same claims as the stored variant, but signed (and possibly encrypted) immediately with
        // nothing persisted.
        Map<String, String> claims = createClaims(oidcConfig);
        return buildRequestObjectClaimsJwt(claims, realm, oidcConfig);
    }

    private String buildRequestObjectClaimsJwt(Map<String, String> claims, Realm realm,
            OpenIDConnectClientConfig providerConfig) throws OAuthException {
        // The provider's encryption flag chooses between a signed-then-encrypted JWT and a plain
        // signed JWT.
        if (providerConfig.encryptJwtRequestParameter()) {
            return signAndEncryptJwt(claims, realm, providerConfig);
        }
        return signJwt(claims, realm, providerConfig).build();
    }

    private SignedJwtBuilderImpl signJwt(Map<String, String> claims, Realm realm, OpenIDConnectClientConfig providerConfig)
            throws OAuthException {

        JwsAlgorithm jwsAlgorithm = providerConfig.jwtSigningAlgorithm();
        // Both output paths go through this method, so rejecting NONE means every request object
        // produced here is signed.
        if (jwsAlgorithm == JwsAlgorithm.NONE) {
            throw new OAuthException("Signing Algorithm not configured to sign the request object");
        }
        // The signing key comes from the realm's secrets for the relying-party signing purpose,
        // constrained to the configured algorithm.
        SecretsProviderFacade realmSecrets = secrets.getRealmSecrets(realm);
        JwtSigningOptions options = new JwtSigningOptions(realmSecrets, jwsAlgorithm);
        JwtSigningHandler handler = new JwtSigningHandler(options);
        return handler.signJwt(
                new JwtClaimsSetBuilder().claims(Collections.unmodifiableMap(claims)).build(),
                OAuth2Constants.ClientPurpose.AM_AS_RELYING_PARTY_JWT_AUTHENTICITY_SIGNING
                        .withConstraints(JoseSecretConstraints.allowedAlgorithm(jwsAlgorithm)));
    }

    private String signAndEncryptJwt(Map<String, String> claims, Realm realm, OpenIDConnectClientConfig providerConfig)
            throws OAuthException {
        // The algorithm and method are parsed before signing, so a misconfigured value fails
        // before any key is fetched.
        JweAlgorithm encryptionAlg = getEncryptionAlgorithm(providerConfig);
        EncryptionMethod encryptionMethod = getEncryptionMethod(providerConfig);

        //sign the jwt first
        SignedJwtBuilderImpl jwtBuilder = signJwt(claims, realm, providerConfig);

        //then get the secret for encryption
        SecretsProvider jwkSecrets = jwksSecretsProvider.getSecretProvider(providerConfig)
                .orElseThrow(() -> new OAuthException(String.format(
                        "Failed to create JWKS secret Provider for endpoint %s",
                        providerConfig.jwksUriEndpoint())));

        //Finally encrypt the jwt
        try {
            // The key is the active secret for the encryption purpose from the provider's JWKS;
            // getOrThrowIfInterrupted waits for the lookup result.
            DataEncryptionKey key = jwkSecrets
                    .getActiveSecret(OAuth2Constants.ClientPurpose.AM_RELYING_PARTY_JWT_ENCRYPTION)
                    .getOrThrowIfInterrupted();
            // The signed builder is wrapped for encryption with the raw key, alg and enc are set
            // in the JWE header, and done() returns to the JWT builder. build() then yields the
            // encrypted form containing the signed JWT.
            return key.reveal(rawKey -> ((SignedThenEncryptedJwtBuilder) ((JweHeaderBuilder) jwtBuilder
                    .encrypt(rawKey)
                    .headers()
                    .alg(encryptionAlg)).enc(encryptionMethod).done())
                    .build());
        } catch (NoSuchSecretException e) {
            // A JWKS without a key for the encryption purpose is reported with that purpose's
            // label.
            throw new OAuthException(String.format("Failed to find the encryption secret for the purpose %s",
                    OAuth2Constants.ClientPurpose.AM_RELYING_PARTY_JWT_ENCRYPTION.getLabel()), e);
        }
    }

    private JweAlgorithm getEncryptionAlgorithm(OpenIDConnectClientConfig providerConfig) throws OAuthException {
        String algorithm = providerConfig.jwtEncryptionAlgorithm();
        try {
            // Parse failures become an OAuthException quoting the configured string.
            return JweAlgorithm.parseAlgorithm(algorithm);
        } catch (JweException e) {
            throw new OAuthException(String.format(
                    "Invalid request object encryption algorithm '%s' configured", algorithm));
        }
    }

    private EncryptionMethod getEncryptionMethod(OpenIDConnectClientConfig providerConfig) throws OAuthException {
        String method = providerConfig.jwtEncryptionMethod();
        try {
            // Same conversion as for the algorithm, but for the content encryption method.
            return EncryptionMethod.parseMethod(method);
        } catch (JweException e) {
            throw new OAuthException(String.format(
                    "Invalid request object encryption method '%s' configured", method));
        }
    }

    /*
    Builds the request object claims from the provider configuration.
    The audience falls back to the issuer when no request object audience is configured.
    */
    private Map<String, String> createClaims(OpenIDConnectClientConfig oidcConfig) {
        // A scope list without "openid" is rejected before any claim is built.
        Reject.ifFalse(oidcConfig.scopes().contains("openid"),
                "Scope must include openid");

        // Example: with a blank request object audience and an issuer value X, "aud" becomes X;
        // otherwise the configured audience wins.
        String audience = Strings.isBlank(oidcConfig.requestObjectAudience())
                ? oidcConfig.issuer()
                : oidcConfig.requestObjectAudience();

        // Both "iss" and "client_id" hold the client id, and both "aud" and "iss" must be
        // non-blank. The Guava builder also rejects null values, so a null redirect URI or client
        // id fails here.
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put("aud", Reject.checkNotBlank(audience, "Expecting value for audience in request request object"))
                .put("scope", Strings.joinAsString(oidcConfig.scopeDelimiter(), oidcConfig.scopes()))
                .put("redirect_uri", oidcConfig.redirectURI())
                .put("response_type", "code")
                .put("client_id", oidcConfig.clientId())
                .put("iss", Reject.checkNotBlank(oidcConfig.clientId(), "Expecting value for issuer in request request object"));

        // "acr_values" is added only when values are configured, joined by spaces; for example
        // ["a", "b"] becomes "a b". Scopes use the provider's own delimiter.
        if (CollectionUtils.isNotEmpty(oidcConfig.acrValues())) {
            builder.put("acr_values", Strings.joinAsString(" ", oidcConfig.acrValues()));
        }
        return builder.build();
    }

    private String generateRandomIdentifier() {
        byte[] buffer = new byte[RANDOM_BYTE_LENGTH];
        random.nextBytes(buffer);
        return urlEncoder.encodeToString(buffer);
    }
}
