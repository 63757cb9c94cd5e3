/*
 * Builds stateless OAuth2 tokens as JWTs and reads them back. createToken either makes a directly
 * encrypted JWE or a signed JWS, depending on provider settings. Both paths take their keys from
 * those settings and use the same compression choice. readToken parses any JWT and decrypts an
 * encrypted one by trying the configured decryption keys until one works, timing each call on a
 * success or a failure timer. hasValidSignature checks a signed JWT against the verification keys
 * for its key id, and getResourceOwnerId derives the owner's universal id from the claims.
 */
package org.braledex.openam.oauth2.token;

import com.sun.identity.idm.CompoundIdentity;

import java.security.Key;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.json.jose.builders.JwsHeaderBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.SigningKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OAuth2JwtTokenHelper {

    private final JwtBuilderFactory jwtBuilderFactory;
    private final JwtReconstruction jwtReconstruction;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final Timer readTokenAsJwtSuccessTimer;
    private final Timer readTokenAsJwtFailureTimer;
    private final Logger logger = LoggerFactory.getLogger(OAuth2JwtTokenHelper.class);

    /**
     * Creates a new OAuth2JwtTokenHelper.
     *
     * @param jwtBuilderFactory An instance of the JwtBuilderFactory.
     * @param jwtReconstruction An instance of the JwtReconstruction.
     * @param providerSettingsFactory An instance of the OAuth2ProviderSettingsFactory.
     * @param meterRegistry Service for building meters.
     */
    @Inject
    public OAuth2JwtTokenHelper(JwtBuilderFactory jwtBuilderFactory, JwtReconstruction jwtReconstruction,
            OAuth2ProviderSettingsFactory providerSettingsFactory, MeterRegistry meterRegistry) {
        this.jwtBuilderFactory = jwtBuilderFactory;
        this.jwtReconstruction = jwtReconstruction;
        this.providerSettingsFactory = providerSettingsFactory;

        // Both timers use one metric name and differ only in the outcome tag and the hierarchical
        // name, so readToken successes and failures are told apart within a single metric.
        this.readTokenAsJwtSuccessTimer = Timer.builder("oauth2.token.read-as-jwt")
                .description("Tracks time taken to attempt to read an OAuth2 token as a JWT")
                .hierarchicalName("oauth2.token.read-as-jwt.success")
                .tag("outcome", "success")
                .register(meterRegistry);

        this.readTokenAsJwtFailureTimer = Timer.builder("oauth2.token.read-as-jwt")
                .description("Tracks time taken to attempt to read an OAuth2 token as a JWT")
                .hierarchicalName("oauth2.token.read-as-jwt.failure")
                .tag("outcome", "failure")
                .register(meterRegistry);
    }

    /**
     * Creates a new Json JWT (either an Encrypted JWT or Signed JWT depending upon the
     * provider configuration).
     *
     * @param providerSettings The provider settings to create the JWT token for.
     * @param claimsSet The JWT claims set to encode as the JWT token.
     * @return The JWT.
     * @throws ServerException Propagates an exception from building the JWT.
     */
    public Jwt createToken(OAuth2ProviderSettings providerSettings, JwtClaimsSet claimsSet) throws ServerException {
        // When encryption is enabled, the claims go straight into a JWE and are not signed as
        // well; otherwise a signed JWT is produced.
        if (providerSettings.isTokenEncryptionEnabled()) {
            return createEncryptedJwt(providerSettings, claimsSet);
        } else {
            return createSignedJwt(providerSettings, claimsSet);
        }
    }

    /**
     * Tries to read the token as a JWT, it supports either a Signed or Encrypted JWT.
     *
     * @param request The current request.
     * @param jwtString The JWT string.
     * @return The JWT.
     * @throws ServerException If the JWT could not be decrypted using the current key.
     */
    public Jwt readToken(OAuth2Request request, String jwtString) throws ServerException, NotFoundException {
        // The start time is taken before parsing, so a malformed string that fails reconstruction
        // is still recorded on the failure timer.
        long startTime = Time.currentTimeMillis();
        try {
            // The string may hold either kind of JWT. A signed one is returned as parsed, with no
            // signature check here; hasValidSignature does that separately.
            Jwt jwt = jwtReconstruction.reconstructJwt(jwtString, Jwt.class);
            if (jwt instanceof EncryptedJwt) {
                // Provider settings are only looked up when there is something to decrypt.
                final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
                final EncryptedJwt encryptedJwt = (EncryptedJwt) jwt;
                // An unsupported header is rejected before any key is tried. The
                // InvalidJwtException it throws lands in the catch below and is timed as a
                // failure.
                validateJwtEncryptionAlgorithm(encryptedJwt);
                // anyMatch stops at the first key that decrypts. Each key's failure is caught and
                // logged at trace, so one non-matching key does not abort the search. Example:
                // keys [A, B] with the token encrypted under B: A throws and returns false, B
                // succeeds and the result is true.
                boolean decrypted = getTokenDecryptionKeys(providerSettings).anyMatch(key -> {
                    try {
                        encryptedJwt.decrypt(key);
                        return true;
                    } catch (Exception e) {
                        logger.trace("Could not decrypt {} with {}", encryptedJwt, key, e);
                        return false;
                    }
                });
                if (!decrypted) {
                    // Reached both when no decryption key could be exported and when every
                    // exported key failed.
                    throw new ServerException("No token decryption key found");
                }
            }
            long elapsedTime = Time.currentTimeMillis() - startTime;
            readTokenAsJwtSuccessTimer.record(elapsedTime, TimeUnit.MILLISECONDS);
            return jwt;
        } catch (Exception e) {
            long elapsedTime = Time.currentTimeMillis() - startTime;
            readTokenAsJwtFailureTimer.record(elapsedTime, TimeUnit.MILLISECONDS);
            throw e;
        }
    }

    private SignedJwt createSignedJwt(OAuth2ProviderSettings providerSettings, JwtClaimsSet claimsSet)
            throws ServerException {
        return buildSignedJwt(providerSettings, claimsSet).asJwt();
    }

    private EncryptedJwt createEncryptedJwt(OAuth2ProviderSettings providerSettings, JwtClaimsSet claimsSet)
            throws ServerException {

        // Only a secret key can serve as the direct content key of the JWE built below.
        CryptoKey encryptionKey = providerSettings.getStatelessTokenEncryptionKey();
        if (encryptionKey.getKeyType() != KeyType.SECRET) {
            throw new IllegalStateException("Only secret key encryption (AES) is currently supported for stateless "
                    + "tokens");
        }
        try {
            // The dir algorithm and A128CBC-HS256 method set here are the only header values
            // validateJwtEncryptionAlgorithm accepts, so tokens made here pass readToken's check.
            return jwtBuilderFactory
                    .jwe(encryptionKey.export(KeyFormatRaw.INSTANCE))
                    .headers()
                        .alg(JweAlgorithm.DIRECT)
                        .enc(EncryptionMethod.A128CBC_HS256)
                        .zip(getCompressionAlgorithm(providerSettings))
                     .done()
                    .claims(claimsSet)
                    .asJwt();
        } catch (NoSuchSecretException e) {
            // A missing secret reaches callers as a ServerException, the only checked exception
            // createToken declares.
            throw new ServerException(e);
        }
    }

    private SignedJwtBuilderImpl buildSignedJwt(OAuth2ProviderSettings providerSettings, JwtClaimsSet claimsSet)
            throws ServerException {
        SigningKey signingKey = providerSettings.getStatelessTokenSigningKey();
        SigningHandler signingHandler;
        try {
            // A new SigningManager is made for each token; the raw exported key decides which
            // handler it returns.
            signingHandler = new SigningManager().newSigningHandler(signingKey.export(KeyFormatRaw.INSTANCE));
        } catch (NoSuchSecretException e) {
            throw new ServerException(e);
        }
        JwsAlgorithm tokenSigningAlgorithm = providerSettings.getTokenSigningAlgorithm();
        JwsHeaderBuilder builder = jwtBuilderFactory.jws(signingHandler)
                .headers()
                    .alg(tokenSigningAlgorithm)
                    .zip(getCompressionAlgorithm(providerSettings));
        // Example: with an HMAC algorithm no kid header is written; with any other algorithm type
        // the signing key's stable id becomes the kid.
        if (tokenSigningAlgorithm.getAlgorithmType() != JwsAlgorithmType.HMAC) {
            // kid only applies for keys with asymmetric/non-binary keys
            builder = builder.kid(signingKey.getStableId());
        }
        // Returns the builder rather than a Jwt, and createSignedJwt finishes it with asJwt.
        return builder.done().claims(claimsSet);
    }

    /**
     * Returns true if any verification key registered under the token's kid verifies its
     * signature. Keys that cannot be exported are logged and skipped. Example: two keys for the
     * kid, where the first fails and the second verifies, gives true.
     */
    public boolean hasValidSignature(OAuth2ProviderSettings providerSettings, SignedJwt jwt) throws ServerException {
        final String keyId = jwt.getHeader().getKeyId();
        List<SigningHandler> verificationHandlers =
                providerSettings.getStatelessTokenVerificationKeys(keyId)
                        .flatMap(key -> {
                            try {
                                return Stream.of(key.export(KeyFormatRaw.INSTANCE));
                            } catch (NoSuchSecretException e) {
                                logger.debug("Could not extract raw key", e);
                                return Stream.empty();
                            }
                        }).map(new SigningManager()::newVerificationHandler)
                        .collect(Collectors.toList());
        // "No usable key" is kept apart from "keys exist but none verify". The first throws; the
        // second returns false.
        if (verificationHandlers.isEmpty()) {
            throw new ServerException("Could not find any verification keys for keyId: " + keyId);
        }
        return verificationHandlers.stream().anyMatch(jwt::verify);
    }

    /**
     * Gets the universal id of the token's resource owner from its subject and realm claims.
     *
     * @param jwt The token.
     * @return The resource owner's universal id.
     */
    public String getResourceOwnerId(Jwt jwt) {
        // The realm claim is read once and used both to build the compound identity and to resolve
        // its universal id.
        final String realm = jwt.getClaimsSet().getClaim("realm", String.class);
        return CompoundIdentity.getCompoundIdentity(jwt.getClaimsSet().getClaim("sub", String.class), realm)
                .getUniversalId(realm);
    }

    private CompressionAlgorithm getCompressionAlgorithm(OAuth2ProviderSettings providerSettings)
            throws ServerException {
        // The same choice applies to encrypted and signed tokens: DEF when compression is enabled,
        // NONE otherwise.
        return providerSettings.isTokenCompressionEnabled() ? CompressionAlgorithm.DEF : CompressionAlgorithm.NONE;
    }

    /**
     * Keys are exported lazily as readToken's anyMatch pulls them, so keys after the first one
     * that decrypts are never exported. A key that fails to export is warned about and dropped
     * instead of ending the stream.
     */
    private Stream<Key> getTokenDecryptionKeys(OAuth2ProviderSettings providerSettings) {
        Stream<DataDecryptionKey> decryptionKeys = providerSettings.getStatelessTokenDecryptionKeys();
        return decryptionKeys
                .flatMap(key -> {
                    try {
                        return Stream.of(key.export(KeyFormatRaw.INSTANCE));
                    } catch (NoSuchSecretException e) {
                        logger.warn("Could not export key {} - may not be able to decrypt JWT", key);
                        return Stream.empty();
                    }
                });
    }

    // Only direct encryption with A128CBC-HS256 is accepted
    private void validateJwtEncryptionAlgorithm(EncryptedJwt jwt) {
        // Either a non-direct algorithm or any other encryption method fails the check, before
        // decryption is attempted with any key.
        if (jwt.getHeader().getAlgorithm() != JweAlgorithm.DIRECT
                || jwt.getHeader().getEncryptionMethod() != EncryptionMethod.A128CBC_HS256) {
            throw new InvalidJwtException("Unsupported encryption algorithm");
        }
    }

}
