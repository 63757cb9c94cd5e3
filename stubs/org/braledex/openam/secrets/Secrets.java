// Stand-in for the platform's secrets service: per realm, key material made with JCA on a label's first use.
package org.braledex.openam.secrets;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;
import javax.inject.Singleton;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.braledex.openam.core.realms.Realm;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;

/**
 * Gives each realm its secrets. A label's key material is made on first use from the label's ending:
 * ".HMAC" a 512-bit HMAC key, ".AES" a 256-bit AES key, ".ECDSA" or ".ES256" an EC P-256 key pair,
 * ".ES384" P-384, ".ES512" P-521, anything else an RSA 2048 key pair; a key pair comes with a self-signed
 * X.509 certificate of its public key, valid for a year. The host may set a label's key with setKey, as an
 * administrator maps a key to a purpose. Tests and the example read public keys and certificates through the
 * facade's active secrets.
 */
@Singleton
public class Secrets {

    private final Map<String, SecretsProviderFacade> realmSecrets = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Material>> realmKeys = new ConcurrentHashMap<>();

    /** Returns the realm's secrets. */
    public SecretsProviderFacade getRealmSecrets(Realm realm) {
        return realmSecrets.computeIfAbsent(realm.asPath(), path -> SecretsProviderFacade.singleton(
                new SecretsProvider().setDefaultStores(new RealmStore(keys(path)))));
    }

    /** Sets a label's key in the realm: a secret key, or a private key and its public key (else null). */
    public void setKey(Realm realm, String label, Key key, PublicKey publicKey) {
        try {
            keys(realm.asPath()).put(label, new Material(UUID.randomUUID().toString(), key, publicKey,
                    publicKey == null ? null : certify(label, new KeyPair(publicKey, (PrivateKey) key))));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Cannot certify the key for " + label, e);
        }
    }

    private Map<String, Material> keys(String realmPath) {
        return realmKeys.computeIfAbsent(realmPath, path -> new ConcurrentHashMap<>());
    }

    private static Material generate(String label) {
        try {
            String id = UUID.randomUUID().toString();
            if (label.endsWith(".HMAC") || label.endsWith(".AES")) {
                KeyGenerator generator = KeyGenerator.getInstance(label.endsWith(".AES") ? "AES" : "HmacSHA512");
                generator.init(label.endsWith(".AES") ? 256 : 512);
                return new Material(id, generator.generateKey(), null, null);
            }
            String curve = label.endsWith(".ES384") ? "secp384r1" : label.endsWith(".ES512") ? "secp521r1"
                    : label.endsWith(".ECDSA") || label.endsWith(".ES256") ? "secp256r1" : null;
            KeyPairGenerator generator = KeyPairGenerator.getInstance(curve == null ? "RSA" : "EC");
            if (curve == null) {
                generator.initialize(2048);
            } else {
                generator.initialize(new ECGenParameterSpec(curve));
            }
            KeyPair pair = generator.generateKeyPair();
            return new Material(id, pair.getPrivate(), pair.getPublic(), certify(label, pair));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Cannot make a key for " + label, e);
        }
    }

    private static X509Certificate certify(String label, KeyPair pair)
            throws GeneralSecurityException, OperatorCreationException {
        X500Name name = new X500Name("CN=" + label);
        Instant now = Instant.now();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), Date.from(now), Date.from(now.plus(Duration.ofDays(365))),
                name, pair.getPublic()).build(new JcaContentSignerBuilder(
                        pair.getPublic().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA")
                        .build(pair.getPrivate())));
    }

    private record Material(String stableId, Key key, PublicKey publicKey, X509Certificate certificate) {
    }

    private static final class RealmStore implements SecretStore<Secret> {

        private final Map<String, Material> keys;

        RealmStore(Map<String, Material> keys) {
            this.keys = keys;
        }

        @Override
        public <S extends Secret> Stream<S> getValid(Purpose<S> purpose) {
            Material material = keys.computeIfAbsent(purpose.getLabel(), Secrets::generate);
            Optional<S> secret = CryptoKey.of(purpose, material.stableId(), material.key(), material.publicKey(), null);
            secret.ifPresent(key -> ((CryptoKey) key).setCertificate(material.certificate()));
            return secret.stream();
        }
    }
}
