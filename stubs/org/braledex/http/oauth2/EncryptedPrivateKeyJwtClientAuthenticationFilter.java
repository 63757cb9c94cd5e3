// Stand-in for the maker's HTTP library: private_key_jwt client authentication with the signed JWT encrypted
// to the provider's key, with nimbus-jose-jwt.
package org.braledex.http.oauth2;

import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jwt.SignedJWT;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.keys.CryptoKey;

/** Adds a client assertion JWT, signed, then encrypted with the provider's active encryption key. */
public final class EncryptedPrivateKeyJwtClientAuthenticationFilter extends PrivateKeyJwtClientAuthenticationFilter {

    EncryptedPrivateKeyJwtClientAuthenticationFilter(Builder settings) {
        super(settings);
    }

    /** Returns a builder of the filter; set its encryption algorithm, purpose and method. */
    public static Builder encryptedPrivateKeyJwtClientAuthenticationFilter() {
        return new Builder();
    }

    @Override
    String assertion(SignedJWT signedJwt) throws Exception {
        CryptoKey key = (CryptoKey) settings.secretsProvider.getActiveSecret(settings.encryptionPurpose)
                .getOrThrowIfInterrupted();
        PublicKey publicKey = key.getPublicKey().orElseThrow(() -> new NoSuchSecretException("No public key"));
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(
                JWEAlgorithm.parse(settings.encryptionAlgorithm.getJwaAlgorithmName()),
                com.nimbusds.jose.EncryptionMethod.parse(settings.encryptionMethod.getName()))
                .contentType("JWT").keyID(key.getStableId()).build(), new Payload(signedJwt));
        jwe.encrypt(publicKey instanceof ECPublicKey ? new ECDHEncrypter((ECPublicKey) publicKey)
                : new RSAEncrypter((RSAPublicKey) publicKey));
        return jwe.serialize();
    }
}
