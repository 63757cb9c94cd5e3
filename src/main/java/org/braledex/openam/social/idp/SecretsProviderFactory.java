/*
 * Each call returns a new SecretsProvider bound to the shared application clock.
 */
package org.braledex.openam.social.idp;

import org.braledex.openam.utils.Time;
import org.braledex.secrets.SecretsProvider;

/**
 * For constructing a SecretsProvider.
 */
class SecretsProviderFactory {

    SecretsProvider create() {
        return new SecretsProvider(Time.getClock());
    }
}
