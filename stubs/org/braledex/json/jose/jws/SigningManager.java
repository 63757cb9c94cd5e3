// Stand-in for the maker's JOSE library: makes signing handlers; RSA and ECDSA go to nimbus-jose-jwt, HMAC to JCA.
package org.braledex.json.jose.jws;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.Base64URL;
import org.braledex.json.jose.exceptions.JwsSigningException;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jws.handlers.SigningHandler;

/** Creates signing and verification handlers for keys. */
public class SigningManager {

    /** Returns a handler that signs with a secret (HMAC) or private (RSA, EC) key. */
    public SigningHandler newSigningHandler(Key key) {
        return new KeyHandler(key);
    }

    /** Returns a handler that verifies with a secret (HMAC) or public (RSA, EC) key. */
    public SigningHandler newVerificationHandler(Key key) {
        return new KeyHandler(key);
    }

    /** Returns a handler that verifies with the key of a JWK. */
    public SigningHandler newVerificationHandler(JWK jwk) {
        return new KeyHandler(jwk.toKey());
    }

    private static final class KeyHandler implements SigningHandler {

        private final Key key;

        KeyHandler(Key key) {
            this.key = key;
        }

        @Override
        public byte[] sign(JwsAlgorithm algorithm, byte[] data) {
            try {
                if (key instanceof SecretKey) {
                    return mac(algorithm, data);
                }
                return (key instanceof ECPrivateKey ? new ECDSASigner((ECPrivateKey) key)
                        : new RSASSASigner((PrivateKey) key)).sign(header(algorithm), data).decode();
            } catch (JOSEException | GeneralSecurityException | ClassCastException e) {
                throw new JwsSigningException("Cannot sign with " + algorithm, e);
            }
        }

        @Override
        public boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature) {
            try {
                if (key instanceof SecretKey) {
                    return MessageDigest.isEqual(mac(algorithm, data), signature);
                }
                return (key instanceof ECPublicKey ? new ECDSAVerifier((ECPublicKey) key)
                        : new RSASSAVerifier((RSAPublicKey) key))
                        .verify(header(algorithm), data, Base64URL.encode(signature));
            } catch (JOSEException | GeneralSecurityException | ClassCastException e) {
                return false;
            }
        }

        private byte[] mac(JwsAlgorithm algorithm, byte[] data) throws GeneralSecurityException {
            if (algorithm.getAlgorithmType() != JwsAlgorithmType.HMAC) {
                throw new GeneralSecurityException("Not an HMAC algorithm: " + algorithm);
            }
            Mac mac = Mac.getInstance(algorithm.getAlgorithm());
            mac.init(new SecretKeySpec(key.getEncoded(), algorithm.getAlgorithm()));
            return mac.doFinal(data);
        }

        private static JWSHeader header(JwsAlgorithm algorithm) {
            return new JWSHeader(JWSAlgorithm.parse(algorithm.getJwaAlgorithmName()));
        }
    }
}
