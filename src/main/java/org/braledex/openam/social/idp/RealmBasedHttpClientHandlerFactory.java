package org.braledex.openam.social.idp;

import org.braledex.http.Handler;
import org.braledex.openam.core.realms.Realm;

/**
 * Produced for providing a realm based {@link Handler} chain implementation.
 */
public interface RealmBasedHttpClientHandlerFactory {

    /**
     * Produces a OAuth2 {@link Handler} configured for the given realm.
     *
     * @param realm The realm
     * @return A newly configured {@link Handler}
     */
    Handler create(Realm realm);

}
