package org.braledex.openidconnect.restlet;

import java.util.List;

import javax.inject.Inject;

import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.oauth2.core.OAuth2Jwt;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.BadRequestException;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;

/**
 * Checks that a JWT is an ID token this provider issued for a client.
 */
public class IdTokenInfo {

    private final OAuth2UrisFactory urisFactory;

    @Inject
    public IdTokenInfo(OAuth2UrisFactory urisFactory) {
        this.urisFactory = urisFactory;
    }

    /**
     * Checks the ID token's issuer, audience and signature.
     *
     * @param request The OAuth2 request.
     * @param jwt The ID token.
     * @param client The client the token must be for.
     * @throws InvalidClientException If the token's audience is not the client.
     * @throws BadRequestException If the token is not signed by this provider for the client.
     * @throws InvalidRequestException If another provider issued the token.
     * @throws ServerException If the issuer or the keys cannot be read.
     */
    public void validateJwtIsIdToken(OAuth2Request request, OAuth2Jwt jwt, OpenIdConnectClientRegistration client)
            throws InvalidClientException, BadRequestException, InvalidRequestException, ServerException {
        SignedJwt signedJwt = jwt.getSignedJwt();
        String issuer;
        try {
            issuer = urisFactory.get(request).getIssuer();
        } catch (NotFoundException e) {
            throw new ServerException(e);
        }
        if (!issuer.equals(signedJwt.getClaimsSet().getIssuer())) {
            throw new InvalidRequestException("The ID token was not issued by this provider");
        }
        List<String> audience = signedJwt.getClaimsSet().getAudience();
        if (audience == null || !audience.contains(client.getClientId())) {
            throw new InvalidClientException("The ID token was not issued for this client");
        }
        if (!client.verifyIdTokenSignature(signedJwt)) {
            throw new BadRequestException("The ID token's signature is not valid");
        }
    }
}
