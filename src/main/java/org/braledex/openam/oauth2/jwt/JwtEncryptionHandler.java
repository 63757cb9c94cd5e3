/*
 * Turns either a JWT claims set or an already signed JWT builder into an encrypted JWT, using the
 * algorithm, encryption method and credentials taken from the options given at construction. Both
 * public encryptJwt overloads wrap their input in a JwtPayload and pass it to one private
 * dispatcher. The dispatcher picks a key source: symmetric credentials for AES key wrap and direct
 * algorithms, or otherwise the public key selector (inline JWK set, JWKS store or X.509 key). The
 * chosen key then goes to one of two builder paths, which differ only in whether a kid header is
 * added from a JWK.
 */
package org.braledex.openam.oauth2.jwt;

import com.google.common.annotations.VisibleForTesting;

import java.security.Key;
import java.security.PublicKey;
import java.util.Optional;

import org.braledex.json.jose.builders.EncryptedJwtBuilder;
import org.braledex.json.jose.builders.JweHeaderBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.builders.SignedThenEncryptedJwtBuilder;
import org.braledex.json.jose.exceptions.FailedToLoadJWKException;
import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweAlgorithmType;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwk.KeyUse;
import org.braledex.json.jose.jwk.RsaJWK;
import org.braledex.json.jose.jwk.store.JwksStore;
import org.braledex.json.jose.jwt.Algorithm;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.oauth2.OAuthProblemException;
import org.restlet.Request;

/**
 * This class is responsible for handling the different encryption algorithms.
 */
public class JwtEncryptionHandler {

    private final JwtEncryptionOptions jwtEncryptionOptions;
    /**
     * Supplies JWE builders for claims-set payloads only; signed-builder payloads are encrypted
     * through their own builder's encrypt call instead.
     */
    private final JwtBuilderFactory jwtBuilderFactory;

    /**
     * Constructs a new uninitialised instance of JwtEncryptionHandler.
     *
     * @param jwtEncryptionOptions The JWT encryption options to use.
     */
    public JwtEncryptionHandler(JwtEncryptionOptions jwtEncryptionOptions) {
        // Uses a default builder factory; the package-private constructor lets callers supply a
        // different one.
        this(jwtEncryptionOptions, new JwtBuilderFactory());
    }

    @VisibleForTesting
    JwtEncryptionHandler(JwtEncryptionOptions jwtEncryptionOptions, JwtBuilderFactory jwtBuilderFactory) {
        this.jwtEncryptionOptions = jwtEncryptionOptions;
        this.jwtBuilderFactory = jwtBuilderFactory;
    }

    /**
     * Encrypt the JwtClaimsSet according to the encryption algorithm.
     *
     * @param claimsSet The JwtClaimsSet to be encrypted.
     * @return Encrypted Jwt.
     */
    public Jwt encryptJwt(JwtClaimsSet claimsSet) throws FailedToLoadJWKException {
        return encryptJwt(new JwtPayload(claimsSet));
    }

    /**
     * Encrypt the SignedJwtBuilderImpl according to the encryption algorithm.
     *
     * @param signedJwtBuilderImpl The JWT builder to be encrypted and wrapped as an NJWT.
     * @return Encrypted Jwt.
     */
    public Jwt encryptJwt(SignedJwtBuilderImpl signedJwtBuilderImpl) throws FailedToLoadJWKException {
        return encryptJwt(new JwtPayload(signedJwtBuilderImpl));
    }

    private Jwt encryptJwt(JwtPayload jwtPayload) throws FailedToLoadJWKException {
        final JweAlgorithm jweAlgorithm = this.jwtEncryptionOptions.getEncryptionAlgorithm();
        final EncryptionMethod encryptionMethod = this.jwtEncryptionOptions.getEncryptionMethod();
        final JweAlgorithmType algorithmType = jweAlgorithm.getAlgorithmType();

        // Symmetric algorithm types are checked before the public key selector, so for AES key
        // wrap and direct encryption the selector is never consulted and no public key is looked
        // up.
        if (JweAlgorithmType.AES_KEYWRAP.equals(algorithmType) || JweAlgorithmType.DIRECT.equals(algorithmType)) {
            final Key symmetricKey = getSymmetricKey(jweAlgorithm, encryptionMethod);
            return encryptJwtUsingKey(jwtPayload, jweAlgorithm, encryptionMethod, symmetricKey);
        }

        switch (this.jwtEncryptionOptions.getCredentials().getPublicKeySelector()) {
            case JWKS:
                return encryptJwtUsingJwks(jwtPayload, jweAlgorithm, encryptionMethod);
            case JWKS_URI:
                return encryptJwtUsingJwksUri(jwtPayload, jweAlgorithm, encryptionMethod);
            case X509:
                // A missing X.509 key fails with a JweException carrying the same message as a JWK
                // lookup that finds nothing.
                final Optional<PublicKey> publicKey = jwtEncryptionOptions.getCredentials().getEncryptionPublicKey();
                if (!publicKey.isPresent()) {
                    throw new JweException("Unable to find suitable public key for encryption");
                }
                return encryptJwtUsingKey(jwtPayload, jweAlgorithm, encryptionMethod, publicKey.get());
            default:
                throw new IllegalArgumentException("Unexpected public key selector provided "
                        + this.jwtEncryptionOptions.getCredentials().getPublicKeySelector());
        }
    }

    /**
     * Looks up a key in the inline JWK set by algorithm and encryption use; a null result is
     * rejected in encryptJwtUsingJwk rather than here.
     */
    private Jwt encryptJwtUsingJwks(JwtPayload jwtPayload, JweAlgorithm jweAlgorithm,
            EncryptionMethod encryptionMethod) {
        JWKSet jwkSet = this.jwtEncryptionOptions.getCredentials().getPublicJwkSet();
        JWK jwk = jwkSet.findJwk(jweAlgorithm, KeyUse.ENC);
        return encryptJwtUsingJwk(jwtPayload, jwk, jweAlgorithm, encryptionMethod);
    }

    /**
     * Works like the inline JWK set path, but the key comes from a JWKS store whose lookup can
     * throw FailedToLoadJWKException, which is passed straight up to the caller.
     */
    private Jwt encryptJwtUsingJwksUri(JwtPayload jwtPayload, JweAlgorithm jweAlgorithm,
            EncryptionMethod encryptionMethod) throws FailedToLoadJWKException {
        JwksStore jwksStore = this.jwtEncryptionOptions.getCredentials().getJwksStore();
        JWK jwk = jwksStore.findJwk(jweAlgorithm, KeyUse.ENC);
        return encryptJwtUsingJwk(jwtPayload, jwk, jweAlgorithm, encryptionMethod);
    }

    /**
     * Each JwtPayload constructor sets only one field, so a non-null claims set selects the
     * factory path and otherwise the signed builder is encrypted. Both paths set the same alg, enc
     * and cty headers and add the JWK's key id as kid.
     */
    private Jwt encryptJwtUsingJwk(JwtPayload jwtPayload, JWK jwk, JweAlgorithm jweAlgorithm,
            EncryptionMethod encryptionMethod) {
        if (jwk == null) {
            throw new JweException("Unable to find suitable public key for encryption");
        }
        if (jwtPayload.claimsSet != null) {
            return jwtBuilderFactory.jwe(getKeyFromJwk(jwk))
                    .headers()
                        .alg(jweAlgorithm)
                        .enc(encryptionMethod)
                        .cty("JWT")
                        .kid(jwk.getKeyId())
                    .done().claims(jwtPayload.claimsSet).asJwt();
        } else {
            return jwtPayload.signedJwtBuilderImpl.encrypt(getKeyFromJwk(jwk))
                    .headers()
                        .alg(jweAlgorithm)
                        .enc(encryptionMethod)
                        .cty("JWT")
                        .kid(jwk.getKeyId())
                    .done().asJwt();
        }
    }

    /**
     * Mirrors encryptJwtUsingJwk for a key obtained directly, either symmetric or X.509, and
     * builds the same headers but without a kid.
     */
    private Jwt encryptJwtUsingKey(JwtPayload jwtPayload, JweAlgorithm jweAlgorithm,
            EncryptionMethod encryptionMethod, Key key) {
        if (jwtPayload.claimsSet != null) {
            return jwtBuilderFactory.jwe(key)
                    .headers()
                        .alg(jweAlgorithm)
                        .enc(encryptionMethod)
                        .cty("JWT")
                    .done().claims(jwtPayload.claimsSet).asJwt();
        } else {
            return jwtPayload.signedJwtBuilderImpl.encrypt(key)
                    .headers()
                        .alg(jweAlgorithm)
                        .enc(encryptionMethod)
                        .cty("JWT")
                    .done().asJwt();
        }
    }

    /**
     * The JWK's own algorithm, not the configured one, decides the key type. Only RSA JWKs produce
     * a key; any other type raises a server-error OAuthProblemException tied to the current
     * Restlet request.
     */
    private Key getKeyFromJwk(JWK jwk) {
        JweAlgorithm jweAlgorithm = (JweAlgorithm) jwk.getJwaAlgorithm();
        if (JweAlgorithmType.RSA.equals(jweAlgorithm.getAlgorithmType())) {
            return ((RsaJWK) jwk).toRSAPublicKey();
        }
        throw OAuthProblemException.OAuthError.SERVER_ERROR.handle(Request.getCurrent(),
                "Algorithm type '" + jweAlgorithm.getAlgorithmType() + "' not supported");
    }

    /**
     * The key size in bits follows the key wrap algorithm, so A192KW asks the credentials for a
     * 192-bit key. DIRECT instead uses the encryption method's own key size. Any other algorithm,
     * including non-symmetric ones passed to this public method, throws a JweException.
     */
    public Key getSymmetricKey(JweAlgorithm jweAlgorithm, EncryptionMethod encryptionMethod) {
        JwtCredentialOptions credentials = this.jwtEncryptionOptions.getCredentials();
        switch (jweAlgorithm) {
            case A128KW:
                return credentials.getSymmetricKey(128);
            case A192KW:
                return credentials.getSymmetricKey(192);
            case A256KW:
                return credentials.getSymmetricKey(256);
            case DIRECT:
                return credentials.getSymmetricKey(encryptionMethod.getKeySize());
            default:
                throw new JweException("Unknown symmetric JWE Algorithm: " + jweAlgorithm);
        }
    }

    /**
     * Holds one of the two payload kinds, and the other field stays null; the encrypt methods test
     * claimsSet for null to tell them apart.
     */
    private static class JwtPayload {
        private JwtClaimsSet claimsSet;
        private SignedJwtBuilderImpl signedJwtBuilderImpl;

        private JwtPayload(JwtClaimsSet claimsSet) {
            this.claimsSet = claimsSet;
        }

        private JwtPayload(SignedJwtBuilderImpl signedJwtBuilderImpl) {
            this.signedJwtBuilderImpl = signedJwtBuilderImpl;
        }
    }
}
