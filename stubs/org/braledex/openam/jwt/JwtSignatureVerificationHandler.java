// Stand-in for the platform's JWT helpers: verifies JWS signatures with the valid keys of a purpose.
package org.braledex.openam.jwt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.NOPSigningHandler;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.VerificationKey;

/** Accepts a JWS signed with the expected algorithm by a valid key (the one named by "kid", if any). */
public class JwtSignatureVerificationHandler {

    private final JwtSigningOptions options;

    /** Creates the handler. */
    public JwtSignatureVerificationHandler(JwtSigningOptions options) {
        this.options = options;
    }

    /** Returns whether the signature is valid. */
    public boolean verifyJwsSignature(SignedJwt jwt, Purpose<VerificationKey> purpose) {
        JwsAlgorithm algorithm = options.getAlgorithm();
        if (algorithm != jwt.getHeader().getAlgorithm()) {
            return false;
        } else if (algorithm == JwsAlgorithm.NONE) {
            return jwt.verify(new NOPSigningHandler());
        }
        String keyId = jwt.getHeader().getKeyId();
        SigningManager signingManager = new SigningManager();
        return options.getSecretsProvider().getValidSecrets(purpose).getOrThrowIfInterrupted()
                .filter(key -> keyId == null || keyId.equals(key.getStableId()))
                .anyMatch(key -> jwt.verify(signingManager.newVerificationHandler(key.<Key>reveal(raw -> raw))));
    }

    /** Returns whether any secret key's HMAC-SHA256 of the message equals the signature. */
    public static boolean hmacVerify(Stream<VerificationKey> keys, byte[] message, byte[] signature) {
        return keys.anyMatch(key -> {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.reveal(Key::getEncoded), "HmacSHA256"));
                return MessageDigest.isEqual(mac.doFinal(message), signature);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return false;
            }
        });
    }
}
