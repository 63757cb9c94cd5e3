/*
 * Accepts a token only when its realm matches the realm named by the request's "realm" parameter,
 * throwing InvalidGrantException otherwise. Both realms go through RealmNormaliser, and a
 * normalising failure is reported as the OAuth2 NotFoundException.
 */
package org.braledex.openam.oauth2.token;

import com.sun.identity.shared.debug.Debug;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.openam.utils.RealmNormaliser;

/**
 * Same realm token validator
 *
 * Token realms are valid if they match the given request realm
 */
public class SameRealmValidator implements RealmValidator {

    private final Debug logger;
    private final RealmNormaliser realmNormaliser;

    @Inject
    public SameRealmValidator(@Named("OAuth2Provider") Debug logger,
                              RealmNormaliser realmNormaliser) {
        this.logger = logger;
        this.realmNormaliser = realmNormaliser;
    }

    @Override
    public void validateTokenRealm(String tokenRealm, OAuth2Request request) throws InvalidGrantException,
            NotFoundException {
        try {
            String normalisedRequestRealm = realmNormaliser.normalise((String) request.getParameter("realm"));
            // Comparing the raw token realm first spares a second normalise call when it already
            // equals the normalised request realm.
            if (!tokenRealm.equals(normalisedRequestRealm)) {
                // Reached only when the raw forms differ, so realms written differently but
                // normalising alike still pass.
                String normalisedTokenRealm = realmNormaliser.normalise(tokenRealm);
                if (!normalisedTokenRealm.equals(normalisedRequestRealm)) {
                    throw new InvalidGrantException("Grant is not valid for the requested realm");
                }
            }
        } catch (org.braledex.json.resource.NotFoundException e) {
            logger.warning("Realm specified in OAuth2 token or request could not be normalised");
            // Rewraps the resource-layer exception as the OAuth2 core NotFoundException this
            // interface declares.
            throw new NotFoundException(e);
        }
    }
}
