package org.braledex.openam.social.idp;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.OAuthException;
import org.braledex.openam.core.realms.Realm;

/**
 * Maps {@link OAuthClientConfig} to {@link OAuthClientConfiguration}.
 */
public interface SocialIdpConfigMapper {

    /**
     * Maps the provided configuration.
     *
     * @param realm The current realm.
     * @param config The original config.
     * @param <T> The type of configuration.
     * @return The mapped configuration.
     * @throws OAuthException If the configuration fails to create.
     */
    <T extends OAuthClientConfiguration> T map(Realm realm, OAuthClientConfig config) throws OAuthException;

}
