// Stand-in for the maker's secrets library: a cryptographic key.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.SecretKey;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;

/**
 * A key with its public half (if any), the JWA algorithm it is limited to (if any), its usages and the
 * certificate of its public half (if any).
 */
public class CryptoKey extends Secret {

    private final Key key;
    private final PublicKey publicKey;
    private final String algorithm;
    private final Set<KeyUsage> keyUsages;
    private X509Certificate certificate;

    /** Creates a key; the algorithm may be null. */
    protected CryptoKey(String stableId, Key key, PublicKey publicKey, String algorithm, Set<KeyUsage> keyUsages) {
        super(stableId);
        this.key = key;
        this.publicKey = publicKey;
        this.algorithm = algorithm;
        this.keyUsages = keyUsages;
    }

    /**
     * Returns the key of the purpose's type made from key material: signing and decryption keys take the
     * private (or secret) key, verification and encryption keys the public key, or the secret key if there
     * is no public key. Empty when the material lacks the half the type needs.
     */
    public static <T extends Secret> Optional<T> of(Purpose<T> purpose, String stableId, Key privateOrSecretKey,
            PublicKey publicKey, String algorithm) {
        Class<T> type = purpose.getSecretType();
        boolean publicHalf = type == VerificationKey.class || type == DataEncryptionKey.class;
        Key key = publicHalf && publicKey != null ? publicKey : privateOrSecretKey;
        if (key == null || !publicHalf && key instanceof PublicKey) {
            return Optional.empty();
        }
        CryptoKey result = type == SigningKey.class ? new SigningKey(stableId, key, publicKey, algorithm)
                : type == VerificationKey.class ? new VerificationKey(stableId, key, publicKey, algorithm)
                : type == DataEncryptionKey.class ? new DataEncryptionKey(stableId, key, publicKey, algorithm)
                : type == DataDecryptionKey.class ? new DataDecryptionKey(stableId, key, publicKey, algorithm)
                : new CryptoKey(stableId, key, publicKey, algorithm, EnumSet.allOf(KeyUsage.class));
        return type.isInstance(result) ? Optional.of(type.cast(result)) : Optional.empty();
    }

    /** Returns whether the key is secret, public or private. */
    public KeyType getKeyType() {
        return key instanceof SecretKey ? KeyType.SECRET : key instanceof PrivateKey ? KeyType.PRIVATE
                : KeyType.PUBLIC;
    }

    /** Returns what the key may do. */
    public Set<KeyUsage> getKeyUsages() {
        return keyUsages;
    }

    /** Returns the public half, if any. */
    public Optional<PublicKey> getPublicKey() {
        return Optional.ofNullable(publicKey);
    }

    /** Returns the certificate of the public half, if any. */
    public Optional<X509Certificate> getCertificate() {
        return Optional.ofNullable(certificate);
    }

    /** Sets the certificate of the public half; null for none. */
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** Returns the JWA algorithm the key is limited to, if any. */
    public Optional<String> getAlgorithm() {
        return Optional.ofNullable(algorithm);
    }

    /** Returns the key in the format. */
    public <T> T export(KeyFormat<T> format) throws NoSuchSecretException {
        return format.export(this);
    }

    /** Applies the function to the raw key. */
    public <R> R reveal(Function<Key, R> function) {
        return function.apply(key);
    }
}
