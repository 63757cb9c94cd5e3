package org.braledex.openam.oauth2.jwt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwk.store.JwksStore;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.NOPSigningHandler;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Z85;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for handling the signing handlers for generating and verifying signatures for JWTs.
 */
public class JwtSignatureVerificationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtSignatureVerificationHandler.class);
    private static final JsonPointer SIGNATURE_POINTER = new JsonPointer(new String[] {"braledex", "sig"});

    private final SigningManager signingManager;
    private final JwtSigningOptions jwtSigningOptions;

    /**
     * Constructs a new uninitialised instance of JwtSignatureVerificationHandler.
     *
     * @param jwtSigningOptions The JWT signing options to be used.
     */
    public JwtSignatureVerificationHandler(JwtSigningOptions jwtSigningOptions) {
        this.signingManager = new SigningManager();
        this.jwtSigningOptions = jwtSigningOptions;
    }

    /**
     * Verify that the signature is valid for the JWS.
     *
     * @param signedJwt The JWS.
     * @return {@code true} if the signature is valid.
     */
    public boolean verifyJwsSignature(SignedJwt signedJwt) {
        final JwsAlgorithm jwsAlgorithm = jwtSigningOptions.getAlgorithm();

        // Reject if the algorithm used in the JWS header does not match the expected one
        if (jwsAlgorithm != signedJwt.getHeader().getAlgorithm()) {
            LOGGER.warn("The JWS signature algorithm '{}' is not the one expected '{}'.",
                    signedJwt.getHeader().getAlgorithm(), jwsAlgorithm);
            return false;
        }

        if (jwsAlgorithm == JwsAlgorithm.NONE) {
            return signedJwt.verify(new NOPSigningHandler());
        } else if (jwsAlgorithm.getAlgorithmType() == JwsAlgorithmType.HMAC) {
            return verifyJwtUsingSharedSecret(signedJwt);
        } else {
            return verifyJwtUsingAsymmetricKey(signedJwt);
        }
    }

    /**
     * Verify that the signature is valid for self-issued token verification.
     *
     * HMAC-signed tokens are additionally checked for AM's own signature
     * made with the provider secret.
     *
     * @param signedJwt The JWS.
     * @return {@code true} if the signature is valid.
     */
    public boolean verifySelfIssuedJwsSignature(SignedJwt signedJwt) {
        final JwsAlgorithm jwsAlgorithm = signedJwt.getHeader().getAlgorithm();

        if (jwsAlgorithm == JwsAlgorithm.NONE) {
            // Unsigned tokens are only accepted when no signing algorithm is configured.
            if (jwtSigningOptions.getAlgorithm() != JwsAlgorithm.NONE) {
                LOGGER.warn("The JWS signature algorithm '{}' is not the one expected '{}'.",
                        jwsAlgorithm, jwtSigningOptions.getAlgorithm());
                return false;
            }
            return signedJwt.verify(new NOPSigningHandler());
        } else if (jwsAlgorithm.getAlgorithmType() == JwsAlgorithmType.HMAC) {
            return verifyJwtUsingSharedSecret(signedJwt) && validateAmSignature(signedJwt);
        } else {
            // Self-issued tokens are verified against AM's own key pair.
            return byPublicKey(signedJwt, jwtSigningOptions.getCredentials().getAmKeyPair().getPublic());
        }
    }

    private boolean verifyJwtUsingSharedSecret(final SignedJwt jwt) {
        String secret = jwtSigningOptions.getCredentials().getSecret();
        if (StringUtils.isEmpty(secret)) {
            LOGGER.error("Symmetric key is not available for signature verification");
            return false;
        }
        return jwt.verify(signingManager.newHmacSigningHandler(secret.getBytes(StandardCharsets.UTF_8)));
    }

    private boolean verifyJwtUsingAsymmetricKey(SignedJwt signedJwt) {
        switch (jwtSigningOptions.getCredentials().getPublicKeySelector()) {
            case JWKS:
                return byJwks(signedJwt);
            case JWKS_URI:
                return byJwksUri(signedJwt);
            case X509:
                final Optional<PublicKey> publicKey = jwtSigningOptions.getCredentials().getSigningPublicKey();
                if (!publicKey.isPresent()) {
                    LOGGER.error("Unable to find public key for JWT signature validation");
                    return false;
                }
                return byPublicKey(signedJwt, publicKey.get());
            default:
                throw new IllegalArgumentException("Unexpected public key selector provided "
                        + this.jwtSigningOptions.getCredentials().getPublicKeySelector());
        }
    }

    /**
     * Verifies the signature using the JWK from the configured JWK set that matches the token's kid.
     *
     * @param signedJwt The jwt to verify on
     * @return {@code true} if the signature is valid
     */
    private boolean byJwks(final SignedJwt signedJwt) {

        JWKSet jwkSet = this.jwtSigningOptions.getCredentials().getPublicJwkSet();
        final String kid = signedJwt.getHeader().getKeyId();

        final JWK jwk = jwkSet.findJwk(kid);

        if (jwk == null) {
            LOGGER.warn("Unable to obtain JWK with kid " + kid + " from jwks " + jwkSet.toJsonString());
            return false;
        }

        return signedJwt.verify(signingManager.newVerificationHandler(jwk));
    }

    private boolean byJwksUri(SignedJwt signedJwt) {

        final JwksStore jwksStore = jwtSigningOptions.getCredentials().getJwksStore();
        final String kid = signedJwt.getHeader().getKeyId();
        final JWK jwk;

        try {
            jwk = jwksStore.findJwk(kid);
        } catch (FailedToLoadJWKException ftljwke) {
            LOGGER.error("Unable to retrieve the JWKSet from the jwks_uri " + jwksStore.getJwkUrl(), ftljwke);
            return false;
        }

        if (jwk == null) {
            LOGGER.warn("Unable to obtain JWK with kid " + kid + " from jwks_uri " + jwksStore.getJwkUrl());
            return false;
        }

        return signedJwt.verify(signingManager.newVerificationHandler(jwk));
    }

    private boolean byPublicKey(SignedJwt signedJwt, PublicKey publicKey) {
        if (publicKey instanceof RSAPublicKey) {
            return signedJwt.verify(signingManager.newVerificationHandler(publicKey));
        } else if (publicKey instanceof ECPublicKey) {
            return signedJwt.verify(signingManager.newEcdsaVerificationHandler((ECPublicKey) publicKey));
        } else {
            throw new IllegalArgumentException("Unsupported verification key type");
        }
    }

    /**
     * Validates that the request's id_token was issued by OpenAM.
     *
     * If OpenAM has not set an OAuth2 provider Hmac Shared Secret, then it cannot
     * set an AM signature either, so the token would not be verifiable.
     *
     * The check obtains the provider shared secret, as well as the signature.
     * The signature bytes are deconstructed from the token, and then the
     * payload is verified to have been issued by AM using the OAuth2 Provider
     * shared secret, and matching that obtained from the payload HmacSignature.
     *
     * @return true if the id_token was issued by OpenAM, and has not been tampered
     *          with, by comparing with the Hmac signature. false if it was not
     *          signed by OpenAM, or if it had been tampered with.
     */
    private boolean validateAmSignature(SignedJwt signedJwt) {

        // Verify that the id_token contains the signature claim and that
        // it was HMAC signed using the OAuth2 provider shared secret.
        try {

            final String tokenHmacSharedSecret = jwtSigningOptions.getCredentials().getProviderSecret();
            if (StringUtils.isBlank(tokenHmacSharedSecret)) {
                LOGGER.warn("OAuth2 Provider Hmac Shared Secret is not set - HMAC-signed id_token authenticity cannot be assured");
                return false;
            }

            // The signature claim is Z85 encoded.
            // Remove the signature claim so it can be verified without this claim.
            final JsonValue claims = signedJwt.getClaimsSet().toJsonValue();
            final JsonValue signatureClaim = claims.get(SIGNATURE_POINTER);

            if (signatureClaim == null || signatureClaim.isNull()) {
                return false;
            }

            final byte[] signature = Z85.DECODER.decodeBytes(signatureClaim.asString());
            claims.remove(SIGNATURE_POINTER);

            final byte[] verificationSignature = JwtSigningHandler.hmacSign(tokenHmacSharedSecret, claims);

            return MessageDigest.isEqual(signature, verificationSignature);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            LOGGER.warn("Could not validate AM Signature on MAC-encoded id token", e);
        }

        return false;
    }
}
