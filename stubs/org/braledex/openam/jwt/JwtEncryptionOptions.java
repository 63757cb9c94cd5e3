// Stand-in for the platform's JWT helpers: where encryption keys come from and which algorithms to use.
package org.braledex.openam.jwt;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.openam.secrets.SecretsProviderFacade;

/** The secrets, the JWE algorithm and the encryption method for encrypting or decrypting. */
public class JwtEncryptionOptions {

    private final SecretsProviderFacade secretsProvider;
    private final JweAlgorithm encryptionAlgorithm;
    private final EncryptionMethod encryptionMethod;

    /** Creates the options. */
    public JwtEncryptionOptions(SecretsProviderFacade secretsProvider, JweAlgorithm encryptionAlgorithm,
            EncryptionMethod encryptionMethod) {
        this.secretsProvider = secretsProvider;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionMethod = encryptionMethod;
    }

    /** Returns the secrets. */
    public SecretsProviderFacade getSecretsProvider() {
        return secretsProvider;
    }

    /** Returns the JWE algorithm. */
    public JweAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /** Returns the encryption method. */
    public EncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }
}
