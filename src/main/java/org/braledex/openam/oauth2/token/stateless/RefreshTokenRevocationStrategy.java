package org.braledex.openam.oauth2.token.stateless;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;

/**
 * Decides whether a stateless refresh token has been revoked.
 */
@FunctionalInterface
public interface RefreshTokenRevocationStrategy {

    /**
     * Checks the refresh token's claims for revocation.
     *
     * @param claims The claims of the refresh token.
     * @return true if the token is revoked.
     * @throws InvalidGrantException If the revocation state cannot be checked.
     * @throws NotFoundException If the token's grant cannot be found.
     */
    boolean isRefreshTokenRevoked(JwtClaimsSet claims) throws InvalidGrantException, NotFoundException;
}
