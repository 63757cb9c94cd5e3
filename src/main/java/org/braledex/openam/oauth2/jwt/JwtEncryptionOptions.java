package org.braledex.openam.oauth2.jwt;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.util.Reject;

/**
 * JWT encryption options.
 */
public class JwtEncryptionOptions {

    private final JwtCredentialOptions credentials;
    private final JweAlgorithm encryptionAlgorithm;
    private final EncryptionMethod encryptionMethod;

    /**
     * Constructs a new instance of JwtEncryptionOptions.
     *
     * @param credentials the credentials to use for the encryption algorithm.
     * @param encryptionAlgorithm the encryption algorithm.
     * @param encryptionMethod the encryption method.
     */
    public JwtEncryptionOptions(JwtCredentialOptions credentials, JweAlgorithm encryptionAlgorithm,
            EncryptionMethod encryptionMethod) {
        Reject.ifNull(credentials);
        this.credentials = credentials;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionMethod = encryptionMethod;
    }

    /**
     * Get the credentials.
     * @return the credentials.
     */
    public JwtCredentialOptions getCredentials() {
        return credentials;
    }

    /**
     * Get the encryption algorithm.
     * @return the encryption algorithm.
     */
    public JweAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Get the encryption method.
     * @return the encryption method.
     */
    public EncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }
}
