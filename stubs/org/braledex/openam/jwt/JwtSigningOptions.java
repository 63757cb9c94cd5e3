// Stand-in for the platform's JWT helpers: where signing keys come from and which algorithm to use.
package org.braledex.openam.jwt;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.openam.secrets.SecretsProviderFacade;

/** The secrets and the JWS algorithm for signing or verifying. */
public class JwtSigningOptions {

    private final SecretsProviderFacade secretsProvider;
    private final JwsAlgorithm algorithm;

    /** Creates the options. */
    public JwtSigningOptions(SecretsProviderFacade secretsProvider, JwsAlgorithm algorithm) {
        this.secretsProvider = secretsProvider;
        this.algorithm = algorithm;
    }

    /** Returns the secrets. */
    public SecretsProviderFacade getSecretsProvider() {
        return secretsProvider;
    }

    /** Returns the algorithm. */
    public JwsAlgorithm getAlgorithm() {
        return algorithm;
    }
}
