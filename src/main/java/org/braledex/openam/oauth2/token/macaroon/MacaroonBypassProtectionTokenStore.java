/*
 * Wraps another TokenStore and passes every call through to it, adding one check on the read
 * paths. The access token, refresh token and generic token reads hand the delegate's result to
 * checkToken. checkToken throws InvalidGrantException when MacaroonTokenStore recognises the token
 * as a macaroon. Creation, saving, revoking, deleting, grant lookups and authorization code reads
 * are forwarded unchanged, so their results and exceptions are exactly the delegate's. Besides a
 * logger, the delegate fixed at construction is the only state.
 */
package org.braledex.openam.oauth2.token.macaroon;

import java.util.List;
import java.util.Set;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MacaroonBypassProtectionTokenStore is a wrapper around a token store that rejects any token read from it
 * that was issued as a macaroon.
 */
public class MacaroonBypassProtectionTokenStore implements TokenStore {

    /**
     * Used only to record, at debug level, that a macaroon token was refused.
     */
    private static final Logger logger = LoggerFactory.getLogger(MacaroonBypassProtectionTokenStore.class);
    /**
     * Every operation runs against this store, and this class caches nothing of its own.
     */
    private final TokenStore delegate;

    /**
     * Constructs an instance of the MacaroonBypassProtectionTokenStore.
     *
     * @param delegate The delegate token store.
     */
    public MacaroonBypassProtectionTokenStore(TokenStore delegate) {
        // Fails at construction when the delegate is null, so later calls need not check it.
        this.delegate = Reject.checkNotNull(delegate);
    }

    @Override
    public void saveGrantSet(OAuth2Request request) throws ServerException, NotFoundException {
        // Writes pass through unchecked, because the guard applies to tokens read back, not to
        // tokens being stored.
        delegate.saveGrantSet(request);
    }

    @Override
    public AuthorizationCode createAuthorizationCode(Grant grant, String redirectUri, String nonce,
            OAuth2Request request, String codeChallenge, String codeChallengeMethod)
            throws ServerException, NotFoundException {
        // Authorization codes are created here, and read further down, without the macaroon check.
        return delegate.createAuthorizationCode(grant, redirectUri, nonce, request, codeChallenge, codeChallengeMethod);
    }

    @Override
    public void saveNewAuthorizationCode(AuthorizationCode authorizationCode, OAuth2Request request)
            throws ServerException, NotFoundException {
        delegate.saveNewAuthorizationCode(authorizationCode, request);
    }

    @Override
    public AccessToken createAccessToken(Grant grant, String grantType, String accessTokenType, String nonce,
            String claims, OAuth2Request request, Set<String> scope) throws ServerException, NotFoundException {
        // Both createAccessToken overloads return the delegate's token as is, whatever its kind,
        // since the check is made only on reads.
        return delegate.createAccessToken(grant, grantType, accessTokenType, nonce, claims, request, scope);
    }

    @Override
    public AccessToken createAccessToken(Grant grant, String grantType, String accessTokenType, String nonce,
            String claims, OAuth2Request request, long authTime, Set<String> scope, Integer authLevel)
            throws ServerException, NotFoundException {
        return delegate.createAccessToken(grant, grantType, accessTokenType, nonce, claims, request, authTime, scope,
                authLevel);
    }

    @Override
    public void saveNewAccessToken(AccessToken accessToken, OAuth2Request request)
            throws ServerException, NotFoundException, UnauthorizedClientException {
        // Any UnauthorizedClientException from the delegate reaches the caller unchanged.
        delegate.saveNewAccessToken(accessToken, request);
    }

    @Override
    public RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request, String validatedClaims,
            long authTime, Integer authLevel) throws ServerException, NotFoundException {
        return delegate.createRefreshToken(grant, grantType, request, validatedClaims, authTime, authLevel);
    }

    @Override
    public void saveNewRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {
        delegate.saveNewRefreshToken(refreshToken, request);
    }

    @Override
    public AuthorizationCode readAuthorizationCode(OAuth2Request request, String code)
            throws InvalidGrantException, ServerException, NotFoundException {
        // Returned without checkToken, because only access, refresh and generic token reads are
        // checked.
        return delegate.readAuthorizationCode(request, code);
    }

    @Override
    public void saveUpdatedAuthorizationCode(OAuth2Request request, AuthorizationCode authorizationCode)
            throws NotFoundException, ServerException {
        delegate.saveUpdatedAuthorizationCode(request, authorizationCode);
    }

    @Override
    public void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken)
            throws NotFoundException, ServerException {
        delegate.saveUpdatedAccessToken(request, accessToken);
    }

    @Override
    public void saveUpdatedRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {
        delegate.saveUpdatedRefreshToken(refreshToken, request);
    }

    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Exceptions from the delegate, such as NotFoundException, propagate before any check. A
        // token that is found is then refused if it is a macaroon.
        return checkToken(delegate.readAccessToken(request, tokenId));
    }

    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId, CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        // The cache strategy goes to the delegate unchanged, and the check applies to whatever it
        // returns.
        return checkToken(delegate.readAccessToken(request, tokenId, cacheStrategy));
    }

    @Override
    public RefreshToken readRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Refresh tokens get the same check as access tokens, so a macaroon refresh token cannot
        // be read back through this store.
        return checkToken(delegate.readRefreshToken(request, tokenId));
    }

    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId)
            throws ServerException, NotFoundException {
        // Revocation, grant and deletion calls are forwarded unchanged and never inspect the
        // token's kind.
        delegate.revokeGrant(request, realm, grantId);
    }

    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId, String tokenId)
            throws ServerException, NotFoundException {
        delegate.revokeGrant(request, realm, grantId, tokenId);
    }

    @Override
    public void revokeGrant(Context context, Realm realm, String grantId)
            throws ServerException, NotFoundException {
        delegate.revokeGrant(context, realm, grantId);
    }

    @Override
    public Grant createGrant(String clientId, String resourceOwnerId, Set<String> scope, OAuth2Request request,
            TokenStore.CacheStrategy cacheStrategy) throws NotFoundException, ServerException {
        return delegate.createGrant(clientId, resourceOwnerId, scope, request, cacheStrategy);
    }

    @Override
    public Grant createGrant(String clientId, String resourceOwnerId, OAuth2Request request, String grantId)
            throws NotFoundException, ServerException {
        return delegate.createGrant(clientId, resourceOwnerId, request, grantId);
    }

    @Override
    public void saveNewGrant(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
        delegate.saveNewGrant(grant, request);
    }

    @Override
    public void saveUpdatedGrant(OAuth2Request request, Grant grant) throws ServerException, NotFoundException {
        delegate.saveUpdatedGrant(request, grant);
    }

    @Override
    public List<GrantWithExpiry> findAllGrants(Realm realm, String resourceOwnerId)
            throws ServerException, NotFoundException {
        return delegate.findAllGrants(realm, resourceOwnerId);
    }

    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId)
            throws ServerException, NotFoundException, InvalidGrantException {
        // The delegate receives the call by ID without the token being read here, so no macaroon
        // check applies to deletion.
        delegate.deleteAccessToken(request, tokenId, auditTrackingId);
    }

    @Override
    public void deleteRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, NotFoundException, InvalidGrantException {
        delegate.deleteRefreshToken(request, tokenId);
    }

    @Override
    public IntrospectableToken read(OAuth2Request request, String tokenId) throws ServerException,
            InvalidGrantException, NotFoundException {
        // The generic read is checked too, so callers that do not know the token type still get
        // the refusal.
        return checkToken(delegate.read(request, tokenId));
    }

    /**
     * Generic over IntrospectableToken so that each read method gets back its own type and can
     * wrap the delegate call inline. It is package-private and static, so other classes in this
     * package can apply the same rule.
     */
    static <T extends IntrospectableToken> T checkToken(T token) throws InvalidGrantException {
        if (MacaroonTokenStore.isMacaroon(token)) {
            logger.debug("Rejecting token - was issued as a macaroon but macaroon checks have been bypassed");
            // Thrown without a message, so the caller sees the same error as for any invalid
            // grant. The reason appears only in the debug log.
            throw new InvalidGrantException();
        }

        // Tokens that are not macaroons come back as the very same instance.
        return token;
    }
}
