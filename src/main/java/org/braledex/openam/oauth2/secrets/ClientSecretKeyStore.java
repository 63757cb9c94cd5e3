package org.braledex.openam.oauth2.secrets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.jwk.KeyUse;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;

/**
 * A secret store holding one symmetric key made from a client's shared secret: the secret itself for HMAC
 * (a key size of -1), else the first keySize bits of its SHA-256 (SHA-512 above 256 bits) digest. The key
 * answers signing purposes when its use is SIG and encryption purposes when it is ENC; a client without a
 * secret gives no key.
 */
public class ClientSecretKeyStore implements SecretStore<CryptoKey> {

    private final KeyUse keyUse;
    private final String algorithm;
    private final SecretKey key;

    /**
     * Creates the store for the key use, the key size in bits (-1 for HMAC), the key's algorithm and the secret.
     */
    public ClientSecretKeyStore(KeyUse keyUse, int keySizeBits, String algorithm, String secret) {
        this.keyUse = keyUse;
        this.algorithm = algorithm;
        this.key = secret == null || secret.isEmpty() ? null
                : new SecretKeySpec(keyBytes(secret.getBytes(StandardCharsets.UTF_8), keySizeBits), algorithm);
    }

    private static byte[] keyBytes(byte[] secret, int keySizeBits) {
        if (keySizeBits < 0) {
            return secret;
        }
        try {
            byte[] digest = MessageDigest.getInstance(keySizeBits > 256 ? "SHA-512" : "SHA-256").digest(secret);
            return Arrays.copyOf(digest, keySizeBits / 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <S extends CryptoKey> Stream<S> getValid(Purpose<S> purpose) {
        boolean encryption = purpose.getSecretType() == DataEncryptionKey.class
                || purpose.getSecretType() == DataDecryptionKey.class;
        if (key == null || encryption != (keyUse == KeyUse.ENC)) {
            return Stream.empty();
        }
        return CryptoKey.of(purpose, keyUse + "." + algorithm, key, null, null).stream();
    }
}
