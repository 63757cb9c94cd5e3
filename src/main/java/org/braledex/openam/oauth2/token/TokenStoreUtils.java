/*
 * Helpers for token stores: they look up client registrations, work out token lifetimes and expiry
 * times as joda Durations, and read authentication details from the request or from tokens already
 * attached to it. A client lookup returns null for an unknown client, and each lifetime method
 * takes that null to mean the provider-wide setting applies. Each expiry method adds a lifetime to
 * a current time that the caller supplies. The object keeps no state beyond its injected
 * collaborators, so calls can come in any order.
 */
package org.braledex.openam.oauth2.token;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.CompoundIdentity;

import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantType;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.jwt.JwtSignatureVerificationHandler;
import org.braledex.openam.oauth2.CookieExtractor;
import org.braledex.openam.utils.RealmNormaliser;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.encode.Base64url;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util function for token storage.
 */
public class TokenStoreUtils {

    private final Logger logger = LoggerFactory.getLogger(TokenStoreUtils.class);
    private final RealmNormaliser realmNormaliser;
    private final SSOTokenManager ssoTokenManager;
    private final OpenIdConnectClientRegistrationStore clientRegistrationStore;
    private final CookieExtractor cookieExtractor;

    @Inject
    public TokenStoreUtils(final RealmNormaliser realmNormaliser, final SSOTokenManager ssoTokenManager,
                           final OpenIdConnectClientRegistrationStore clientRegistrationStore, final CookieExtractor cookieExtractor) {
        this.realmNormaliser = realmNormaliser;
        this.ssoTokenManager = ssoTokenManager;
        this.clientRegistrationStore = clientRegistrationStore;
        this.cookieExtractor = cookieExtractor;
    }

    /**
     * Returns the request's realm in path form, the string form used to key realm-scoped data.
     */
    public String getRealm(OAuth2Request request) {
        return request.getRealm().asPath();
    }

    /**
     * An InvalidClientException becomes null, so callers can pass the result straight to the
     * lifetime methods, which fall back to provider settings. Other lookup failures still
     * propagate as NotFoundException or ServerException.
     */
    public OpenIdConnectClientRegistration getClientRegistration(String clientId, OAuth2Request request) throws NotFoundException,
            ServerException {
        try {
            return clientRegistrationStore.get(clientId, request);
        } catch (InvalidClientException e) {
            return null;
        }
    }

    /**
     * Realm-based twin of the request-based lookup above, with the same null-on-invalid-client
     * rule.
     */
    public OpenIdConnectClientRegistration getClientRegistration(String clientId, Realm realm) throws NotFoundException,
            ServerException {
        try {
            return clientRegistrationStore.get(clientId, realm);
        } catch (InvalidClientException e) {
            return null;
        }
    }

    /**
     * With no grant type, every GrantType equals check in the full overload is false. A refresh
     * lifetime is then added whenever the provider issues refresh tokens.
     */
    public Duration calculateGrantExpiryTime(Duration currentTime,
                                             OAuth2ProviderSettings providerSettings,
                                             OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        return calculateGrantExpiryTime(currentTime, null, providerSettings, clientRegistration);
    }

    /**
     * The grant lasts as long as its access token plus, if refresh tokens are issued for this
     * grant type, its refresh token. For example, a current time of 1,000,000 ms, a 3,600 s access
     * lifetime and an 86,400 s refresh lifetime give 1,000,000 + 3,600,000 + 86,400,000 =
     * 91,000,000 ms.
     */
    public Duration calculateGrantExpiryTime(Duration currentTime, GrantType grantType,
                                             OAuth2ProviderSettings providerSettings,
                                             OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        Duration accessTokenLifetime = getAccessTokenLifetime(providerSettings, clientRegistration);
        Duration expiryTime = currentTime.plus(accessTokenLifetime);
        // These three grant types never add refresh token time, even when the provider issues
        // refresh tokens.
        boolean grantWithoutRefreshToken = GrantType.CLIENT_CREDENTIALS.equals(grantType)
                || GrantType.IMPLICIT.equals(grantType)
                || GrantType.UMA2.equals(grantType);
        if (providerSettings.issueRefreshTokens() && !(grantWithoutRefreshToken)) {
            Duration refreshTokenLifetime = getRefreshTokenLifetime(providerSettings, clientRegistration);
            // A negative refresh lifetime makes the method return -1 ms in place of a sum, so the
            // access token time computed above is discarded.
            if (refreshTokenLifetime.isShorterThan(Duration.ZERO)) {
                return Duration.millis(-1);
            }
            expiryTime = expiryTime.plus(refreshTokenLifetime);
        }
        return expiryTime;
    }

    /**
     * Provider settings hold lifetimes in seconds, while the client registration getters return
     * milliseconds, so the two branches convert differently. For example, 600 from settings
     * becomes 600,000 ms.
     */
    public Duration getAuthorizationCodeLifetime(OAuth2ProviderSettings providerSettings,
                                                 OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        if (clientRegistration == null) {
            return Duration.standardSeconds(providerSettings.getAuthorizationCodeLifetime());
        }
        return Duration.millis(clientRegistration.getAuthorizationCodeLifeTime(providerSettings));
    }

    /**
     * Code expiry is the code lifetime plus the current time, with no special handling of negative
     * values.
     */
    public Duration calculateAuthorizationCodeExpiryTime(Duration currentTime,
                                                         OAuth2ProviderSettings providerSettings,
                                                         OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        return getAuthorizationCodeLifetime(providerSettings, clientRegistration)
                .plus(currentTime);
    }

    /**
     * Same seconds-versus-milliseconds split as the authorization code lifetime. The client's
     * value is derived with the provider settings passed in.
     */
    public Duration getAccessTokenLifetime(OAuth2ProviderSettings providerSettings,
                                           OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        if (clientRegistration == null) {
            return Duration.standardSeconds(providerSettings.getAccessTokenLifetime());
        }
        return Duration.millis(clientRegistration.getAccessTokenLifeTime(providerSettings));
    }

    /**
     * Access token expiry is the lifetime plus the current time.
     */
    public Duration calculateAccessTokenExpiryTime(Duration currentTime,
                                                   OAuth2ProviderSettings providerSettings,
                                                   OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        return getAccessTokenLifetime(providerSettings, clientRegistration).plus(currentTime);
    }

    /**
     * Follows the same unit rules as the other lifetime getters. The caller decides what a
     * negative result means.
     */
    public Duration getRefreshTokenLifetime(OAuth2ProviderSettings providerSettings,
                                            OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        if (clientRegistration == null) {
            return Duration.standardSeconds(providerSettings.getRefreshTokenLifetime());
        }
        return Duration.millis(clientRegistration.getRefreshTokenLifeTime(providerSettings));
    }

    public Duration calculateRefreshTokenExpiryTime(Duration currentTime,
                                                    OAuth2ProviderSettings providerSettings,
                                                    OpenIdConnectClientRegistration clientRegistration)
            throws ServerException {
        Duration lifetime = getRefreshTokenLifetime(providerSettings, clientRegistration);
        // Negative lifetimes map to -1 ms, the same sentinel the grant expiry calculation returns.
        // For example, -1 s of lifetime yields -1 ms rather than currentTime minus 1,000 ms.
        return lifetime.isShorterThan(Duration.ZERO)
                ? Duration.millis(-1) : lifetime.plus(currentTime);
    }

    public String getSsoTokenId(final OAuth2Request request) {
        // The cookie name is read from the system property on each call, so a change to that
        // property is picked up by the next request.
        return cookieExtractor.extract(request.getServletRequest(), SystemProperties.get("com.iplanet.am.cookie.name"));
    }

    /**
     * @param request the {@code OAuth2Request}.
     * @return the auth modules from the SSO token of the request,
     * returns null if not found or if no SSO token could be created
     */
    public String getAuthModulesFromSSOToken(OAuth2Request request) {
        String authModules = null;
        try {
            // Builds the session from the servlet request's credentials. A failure is logged as a
            // warning and yields null, so callers must accept a missing value.
            SSOToken token = ssoTokenManager.createSSOToken(request.getServletRequest());
            if (token != null) {
                authModules = token.getProperty("AuthType");
            }
        } catch (SSOException e) {
            logger.warn("Could not get list of auth modules from authentication", e);
        }
        return authModules;
    }

    /**
     * @param request the {@code OAuth2Request}.
     * @return the auth modules for the credentials in the RefreshToken/ AuthorizationCode,
     * returns null if not found or if the previous token did not exist
     */
    public String getAuthModulesFromCachedToken(OAuth2Request request) {
        // The refresh token is checked before the authorization code, so when both are attached to
        // the request, the refresh token's auth modules win.
        RefreshToken currentRefreshToken = request.getToken(RefreshToken.class);
        if (currentRefreshToken != null) {
            return currentRefreshToken.getAuthModules();
        }
        AuthorizationCode token = request.getToken(AuthorizationCode.class);
        if (token != null) {
            return token.getAuthModules();
        }
        return null;
    }

    /**
     * Retrieves the Authentication Context Class Reference from the request parameters.
     *
     * @param request the {@code OAuth2Request}.
     * @param providerSettings the provider settings holding the verification keys.
     * @param nonce the nonce, or {@code null}.
     * @return the Authentication Context Class Reference from the request parameters, or from the request
     * attribute if no parameter is present; returns null if its signature does not verify.
     */
    public String getAuthenticationContextClassReferenceFromRequest(
            OAuth2Request request, OAuth2ProviderSettings providerSettings, String nonce) {

        // Only the query string is consulted for acr. When it is absent, the request attribute is
        // returned without any signature check.
        String acr = request.getQueryParameter("acr");
        if (acr == null) {
            return (String) request.getAttribute("acr");
        }

        // The signature is read with getParameter, so it may come from the query or the body. It
        // must be base64url-encoded HMAC bytes.
        String acrSig = request.getParameter("acr_sig");
        Stream<VerificationKey> verificationKeys = providerSettings.getAuthenticityVerificationKeys();

        // The signed message is acr followed directly by the nonce, with no separator. For
        // example, acr "gold" and nonce "n1" give "goldn1", and a null nonce gives just "gold".
        String message = acr + (nonce == null ? "" : nonce);
        // The signature is checked against the provider's authenticity verification keys. The acr
        // is returned only if one of them verifies it, otherwise the result is null.
        return JwtSignatureVerificationHandler.hmacVerify(verificationKeys,
                message.getBytes(StandardCharsets.UTF_8), Base64url.decode(acrSig))
                ? acr
                : null;

    }

    /**
     * @param request the {@code OAuth2Request}.
     * @return the Authentication Context Class Reference for the credentials in the RefreshToken/ AuthorizationCode,
     * returns null if not found or if the previous token did not exist
     */
    public String getAuthenticationContextClassReferenceFromCachedToken(OAuth2Request request) {
        // Same precedence as the auth modules lookup: refresh token first, then authorization
        // code, else null.
        RefreshToken currentRefreshToken = request.getToken(RefreshToken.class);
        if (currentRefreshToken != null) {
            return currentRefreshToken.getAuthenticationContextClassReference();
        }
        AuthorizationCode token = request.getToken(AuthorizationCode.class);
        if (token != null) {
            return token.getAuthenticationContextClassReference();
        }
        return null;
    }

    /**
     * Returns the 'sub' claim value of the given grant.
     * @param grant the {@code Grant}
     * @return the resource owner name
     */
    public String getSubClaim(Grant grant) {
        // Parses the grant's resource owner universal id and returns its compound form, used as
        // the sub claim.
        return CompoundIdentity.fromUniversalId(grant.resourceOwnerId).asCompoundIdentity();
    }

    /**
     * Returns the 'sub_name' claim value of the given grant.
     * @param grant the {@code Grant}
     * @return the resource owner name
     */
    public String getSubNameClaim(Grant grant) {
        // Parses the same universal id but returns only its identity part, used for sub_name.
        return CompoundIdentity.fromUniversalId(grant.resourceOwnerId).getIdentity();
    }
}
