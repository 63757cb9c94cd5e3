/*
 * Keeps OAuth2 access and refresh tokens stateless, as JWTs built and parsed by
 * StatelessTokenHelper, while tracking each grant as a GrantToken entry in the core token store
 * keyed by grant id, with the latest refresh token's JWT id recorded on that entry. Token building
 * and reading go to the helper. This class supplies the persistence side: creating and updating
 * grant entries, the refresh-token revocation check passed into helper reads and deletes, and
 * revocation by deleting grant entries and blacklisting the grant id. When the global upgrade
 * compatibility mode is on, each new access and refresh token also gets a separate
 * LegacyStatelessMetadataToken entry. In that mode, revocation, deletion and grant listing also
 * act on legacy entries written in the older format.
 */
package org.braledex.openam.oauth2.token.stateless;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.adapters.TokenAdapter;
import org.braledex.am.cts.api.filter.TokenFilterBuilder;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenModifications;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.GlobalOAuth2ProviderSettings;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantToken;
import org.braledex.oauth2.core.GrantType;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.Utils;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnsupportedGrantTypeException;
import org.braledex.openam.blacklist.BlacklistException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2NotificationPublisher;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.token.AbstractTokenStore;
import org.braledex.openam.oauth2.token.MayActScriptHandler;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.RealmValidator;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenStoreAuditLogger;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.oauth2.token.cts.GrantTokenCtsAdapter;
import org.braledex.openam.oauth2.token.cts.OAuthTokenStore;
import org.braledex.openam.rest.router.CTSPersistentStoreProxy;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Reject;
import org.braledex.util.query.QueryFilter;
import org.joda.time.Duration;

/**
 * Facilitates storage of stateless tokens.
 */
@Singleton
public class StatelessTokenStore extends AbstractTokenStore {

    /**
     * Backing store for both grant entries and legacy metadata entries; every read, create,
     * upsert, patch, update, query and delete in this class goes through it.
     */
    private final CTSPersistentStore cts;
    /**
     * Converts between GrantToken and store Token, both when grants are written and when entries
     * returned by reads and queries are decoded.
     */
    private final TokenAdapter<GrantToken> grantTokenAdapter;
    /**
     * Converts legacy metadata records to and from store entries; used when compatibility mode
     * writes them and whenever legacy entries found by a query are decoded.
     */
    private final TokenAdapter<LegacyStatelessMetadataToken> legacyStatelessMetadataTokenAdapter;
    /**
     * Only the stateless grant upgrade compatibility flag is read from these settings, and it is
     * checked on every call rather than cached in a field.
     */
    private final GlobalOAuth2ProviderSettings globalProviderSettings;
    /**
     * Builds and reads the JWTs and blacklists grant ids; this class passes it the grant token
     * type and its refresh-token revocation check.
     */
    private final StatelessTokenHelper statelessTokenHelper;

    /**
     * Constructor.
     *
     * @param tokenStore                         Instance of the OAuth2 Token Store.
     * @param providerSettingsFactory            The OAuth2 Provider Settings factory.
     * @param clientRegistrationStore            The client registration store.
     * @param tokenStoreUtils                    The TokenStoreUtils instance.
     * @param realmValidator                     The RealmValidator instance.
     * @param cts                                Instance of the CTS Persistent Store.
     * @param grantTokenAdapter                  The GrantTokenAdapter instance.
     * @param legacyStatelessMetadataTokenAdapter The LegacyStatelessMetadataTokenAdapter instance.
     * @param auditLogger                        a Token Store Audit Logger instance.
     * @param utils                              An instance of the OAuth2Utils.
     * @param globalProviderSettings             The Global OAuth 2.0 Provider Settings.
     * @param openIdConnectTokenStore            The OpenID Connect Token Store.
     * @param monitor                            The OAuth 2.0 Monitor.
     * @param statelessTokenHelper               An instance of the StatelessTokenHelper.
     * @param notificationPublisher              An instance of the OAuth2NotificationPublisher.
     * @param mayActScriptHandler                The May Act scripting handler.
     */
    @Inject
    public StatelessTokenStore(OAuthTokenStore tokenStore, OAuth2ProviderSettingsFactory providerSettingsFactory,
            OpenIdConnectClientRegistrationStore clientRegistrationStore, TokenStoreUtils tokenStoreUtils,
            RealmValidator realmValidator, CTSPersistentStoreProxy cts, TokenAdapter<GrantToken> grantTokenAdapter,
            TokenAdapter<LegacyStatelessMetadataToken> legacyStatelessMetadataTokenAdapter,
            TokenStoreAuditLogger auditLogger, OAuth2Utils utils, GlobalOAuth2ProviderSettings globalProviderSettings,
            OpenIdConnectTokenStore openIdConnectTokenStore, OAuth2Monitor monitor,
            StatelessTokenHelper statelessTokenHelper, OAuth2NotificationPublisher notificationPublisher,
            MayActScriptHandler mayActScriptHandler) {
        // Shared dependencies go to the base class; members used below but not declared here, such
        // as tokenStoreUtils, providerSettingsFactory, clientRegistrationStore, monitor and
        // notificationPublisher, come from there.
        super(tokenStore, providerSettingsFactory, clientRegistrationStore, realmValidator,
                tokenStoreUtils, auditLogger, utils, openIdConnectTokenStore, monitor, notificationPublisher,
                mayActScriptHandler);
        this.cts = cts;
        this.grantTokenAdapter = grantTokenAdapter;
        this.legacyStatelessMetadataTokenAdapter = legacyStatelessMetadataTokenAdapter;
        this.globalProviderSettings = globalProviderSettings;
        this.statelessTokenHelper = statelessTokenHelper;
    }

    /**
     * Token construction is left entirely to the helper, which is given OAUTH2_STATELESS_GRANT as
     * the token type; isRefreshTokenRevoked later compares this type against the one it reads from
     * a token's claims.
     */
    @Override
    protected AccessToken createAccessToken0(Grant grant, String grantType, String nonce, String claims,
            OAuth2Request request, long authTime, Set<String> scope, Integer authLevel,
            OAuth2ProviderSettings providerSettings, String id, String auditId, String realm, Duration currentTime,
            Duration expiryTime, JsonValue confirmationJwk) throws NotFoundException, ServerException {
        return statelessTokenHelper.createAccessToken(grant, grantType, nonce, claims, request, authTime, scope,
                authLevel, providerSettings, id, auditId, realm, currentTime, expiryTime, confirmationJwk,
                TokenType.OAUTH2_STATELESS_GRANT);
    }

    /**
     * In normal mode nothing is stored for a new access token, because the JWT carries its own
     * state. Compatibility mode also writes a legacy metadata entry keyed by the token's JWT id.
     */
    @Override
    protected void saveNewAccessToken0(AccessToken accessToken, OAuth2Request request) throws ServerException {
        // Fails fast on any other token class, since the JWT id getter and the cast below need a
        // StatelessAccessToken.
        Reject.ifFalse(accessToken instanceof StatelessAccessToken, "Should be stateless access token");
        StatelessAccessToken statelessAccessToken = (StatelessAccessToken) accessToken;

        if (globalProviderSettings.isStatelessGrantTokenUpgradeCompatibilityMode()) {
            //For legacy stateless grant compatibility, add a new token to CTS
            String jwtId = statelessAccessToken.getJwtId();
            long expiryTime = statelessAccessToken.getExpiryTime();
            createLegacyStatelessTokenMetadata(jwtId, expiryTime, statelessAccessToken);
        }
    }

    /**
     * Copies owner, grant id, client, scope, realm, token name and token type into a
     * LegacyStatelessMetadataToken and creates it in the store under the given id, which is the
     * JWT id at both call sites. A store failure is logged and rethrown as ServerException, so the
     * calling save fails even though the JWT has already been built.
     */
    private void createLegacyStatelessTokenMetadata(String id, long expiryTime, StatelessToken token)
            throws ServerException {
        logMessage("Creating legacy stateless token metadata");
        try {
            String resourceOwnerId = token.getResourceOwnerId();
            String grantId = token.getAuthGrantId();
            String clientId = token.getClientId();
            Set<String> scope = token.getScope();
            String realm = token.getRealm();
            String name = token.getTokenName();
            String grantType = token.getTokenType();

            LegacyStatelessMetadataToken meta = new LegacyStatelessMetadataToken(id, resourceOwnerId, expiryTime,
                    grantId, clientId, scope, realm, name, grantType);

            cts.create(legacyStatelessMetadataTokenAdapter.toToken(meta));
        } catch (CoreTokenException e) {
            logError("Failed to add stateless token metadata to CTS", e);
            throw new ServerException(e);
        }
    }

    /**
     * Same delegation as for access tokens, again tagging the token with OAUTH2_STATELESS_GRANT so
     * the revocation check can tell grant-backed refresh tokens from legacy ones.
     */
    @Override
    protected RefreshToken createRefreshToken0(Grant grant, String grantType, OAuth2Request request,
            String validatedClaims, long authTime, Integer authLevel, OAuth2ProviderSettings providerSettings,
            String realm, Duration currentTime, String id, String auditId, Duration expiryTime, String authModules,
            String acr, String ops, String sid) throws NotFoundException, ServerException {
        return statelessTokenHelper.createRefreshToken(grant, grantType, request, validatedClaims, authTime, authLevel,
                providerSettings, realm, currentTime, id, auditId, expiryTime, authModules, acr, ops,
                TokenType.OAUTH2_STATELESS_GRANT, sid);
    }

    /**
     * Records the new refresh token's JWT id on its grant entry, which isRefreshTokenRevoked then
     * treats as the only refresh token of that grant still accepted. After this call, any earlier
     * refresh token of the same grant reads as revoked because its JWT id no longer matches.
     * Compatibility mode also writes a legacy metadata entry for the token.
     */
    @Override
    protected void saveNewRefreshToken0(RefreshToken refreshToken, OAuth2Request request) throws ServerException,
            NotFoundException {
        // Checked before any store work, so a wrong token class changes nothing.
        Reject.ifFalse(refreshToken instanceof StatelessRefreshToken, "Should be stateless refresh token");

        //update the refresh id of the grant
        Grant grant = refreshToken.getGrant();
        // The client registration and provider settings are only needed when the grant entry is
        // rewritten with a newly calculated expiry.
        OpenIdConnectClientRegistration clientRegistration =
                tokenStoreUtils.getClientRegistration(grant.clientId, request);
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        String refreshTokenId = ((StatelessRefreshToken) refreshToken).getJwtId();
        updateRefreshTokenIdAndExpiryTime(grant, clientRegistration, providerSettings, refreshTokenId);

        if (globalProviderSettings.isStatelessGrantTokenUpgradeCompatibilityMode()) {
            //refresh and access token need to be in separate CTS entries for legacy compatibility.
            StatelessRefreshToken statelessRefreshToken = (StatelessRefreshToken) refreshToken;
            String jwtId = statelessRefreshToken.getJwtId();
            long expiryTime = refreshToken.getExpiryTime();
            createLegacyStatelessTokenMetadata(jwtId, expiryTime, statelessRefreshToken);
        }
    }

    /**
     * When refresh tokens are reissued on refresh and the grant is not new, the whole grant entry
     * is rewritten with an expiry calculated from now, so each refresh extends the grant's
     * lifetime. Otherwise only the refresh token id field is replaced by a patch, and the stored
     * expiry stays as it was. Store failures become ServerException.
     */
    private void updateRefreshTokenIdAndExpiryTime(Grant grant, OpenIdConnectClientRegistration clientRegistration,
            OAuth2ProviderSettings providerSettings, String refreshTokenId) throws ServerException {
        logMessage("Saving updated grant");
        try {
            // A new grant keeps the expiry it was given when its entry was created, so only its
            // refresh token id needs setting.
            if (providerSettings.issueRefreshTokensOnRefreshingToken() && !grant.isNew) {
                Duration currentTime = Duration.millis(Time.currentTimeMillis());
                Duration expiryTime = tokenStoreUtils.calculateGrantExpiryTime(currentTime, providerSettings,
                        clientRegistration);
                // The grant entry is rebuilt with the new expiry and the new refresh token id in
                // one object, so both change together.
                GrantToken grantToken = new GrantToken(grant, expiryTime.getMillis(), refreshTokenId);
                // Upsert writes the rebuilt entry whether or not one is still stored under the
                // grant id.
                cts.upsert(grantTokenAdapter.toToken(grantToken));
            } else {
                TokenModifications tokenModifications = new TokenModifications();
                tokenModifications.addModifications(TokenModifications.TokenModificationType.REPLACE,
                        Collections.singletonMap(GrantTokenCtsAdapter.REFRESH_TOKEN_ID_FIELD, refreshTokenId));
                // The patch replaces only the refresh token id field of the entry stored under the
                // grant id and type; every other field, including expiry, is left untouched.
                cts.patch(grant.id, TokenType.OAUTH2_STATELESS_GRANT, tokenModifications);
            }
        } catch (CoreTokenException e) {
            logError("Failed to update grant {}", grant.id, e);
            throw new ServerException("Failed to update grant", e);
        }
    }

    /**
     * Updated access token state lives in the JWT itself, so there is nothing to persist; the call
     * only logs.
     */
    @Override
    public void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken) {
        // Not saved anywhere
        logMessage("Saving updated access token");
    }

    /**
     * As with access tokens, an updated refresh token carries its state in its JWT, so only a log
     * line is written.
     */
    @Override
    public void saveUpdatedRefreshToken(RefreshToken refreshToken, OAuth2Request request) {
        // Not saved anywhere
        logMessage("Saving updated refresh token");
    }

    /**
     * Returns true when the refresh token must be rejected. For example, if the grant entry's
     * refresh token id is "abc", a token whose JWT id is "abc" gives false, while one with "xyz"
     * gives true. A stateless-grant token whose grant entry is gone is always revoked. A legacy
     * token counts as valid only while a store entry exists under its JWT id.
     */
    private boolean isRefreshTokenRevoked(JwtClaimsSet claims) throws InvalidGrantException {
        /*
         * Check the refresh token is not revoked by:
         *    1. If there is a grant, the id of the token matches the latest refresh token id for the grant,
         *       or the grant has no refresh token id
         *    2. If there is no grant and it's not a stateless refresh token, the token exists
         */
        try {
            if (claims == null) {
                // can't check if the token is revoked without claims
                logMessage("Supplied claims are empty, unable to check refresh token for revocation");
                // Without claims the token is treated as revoked, so the caller rejects it instead
                // of accepting a token it could not check.
                return true;
            }

            // The grant id comes from the authGrantId claim; the isNotEmpty check below covers
            // both a missing and an empty value.
            String grantId = claims.get("authGrantId").asString();

            if (StringUtils.isNotEmpty(grantId) && cts.read(grantId) != null) {
                //grant exists
                GrantToken grantToken = grantTokenAdapter.fromToken(cts.read(grantId));

                String refreshTokenId = grantToken.refreshTokenId;

                // a grant without a refresh_token_id is treated as not revoked
                if (refreshTokenId != null) {
                    return !claims.getJwtId().equals(grantToken.refreshTokenId);
                } else {
                    // A grant whose refresh token id was never set, as saveNewGrant0 leaves it,
                    // accepts any refresh token naming that grant.
                    return false;
                }
            } else {
                //no grant exists
                boolean isStatelessGrant = StatelessTokenHelper.getCtsTokenTypeFromClaim(claims)
                        .map(tokenType -> tokenType == TokenType.OAUTH2_STATELESS_GRANT)
                        .orElse(false);
                if (!isStatelessGrant) {
                    //legacy token - check whether it's revoked in the usual way
                    String refreshTokenId = claims.getJwtId();
                    // A legacy refresh token is valid only while its own entry keyed by JWT id
                    // exists. That entry is written in compatibility mode and removed by
                    // deleteRefreshToken or revokeTokensUsingLegacyMetadata; an empty JWT id
                    // counts as revoked.
                    if (!StringUtils.isNotEmpty(refreshTokenId) || cts.read(refreshTokenId) == null) {
                        //token does not exist
                        return true;
                    } else {
                        //token exists
                        return false;
                    }
                } else {
                    //stateless grant token whose grant has been revoked.
                    return true;
                }
            }
        } catch (CoreTokenException e) {
            logError("Could not check refresh token for revocation", e);
            // A store failure surfaces as InvalidGrantException, so a token that cannot be checked
            // is not accepted.
            throw new InvalidGrantException("Could not check refresh token for revocation", e);
        }
    }

    /**
     * Parsing and validation are left to the helper; no store lookup happens here.
     */
    @Override
    public AccessToken readAccessToken(OAuth2Request request, String jwtString,
            TokenStore.CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        logMessage("Reading access token");
        return statelessTokenHelper.readAccessToken(request, jwtString);
    }

    @Override
    public RefreshToken readRefreshToken(OAuth2Request request, String jwtString)
            throws ServerException, InvalidGrantException, NotFoundException {
        logMessage("Reading refresh token");
        // Passes isRefreshTokenRevoked as a callback, so the helper can reject tokens whose grant
        // entry is gone or whose JWT id is no longer the grant's current one.
        return statelessTokenHelper.readRefreshToken(request, jwtString, this::isRefreshTokenRevoked);
    }

    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId)
            throws ServerException, NotFoundException {
        // A null token id revokes the whole grant, the same as the other overloads.
        revokeGrant(request, realm, grantId, null);
    }

    /**
     * Resolves provider settings for the request's realm and revokes every token of the grant.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId, String tokenId)
            throws ServerException, NotFoundException {
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request, realm);
        revokeGrant(providerSettings, realm, grantId);
    }

    /**
     * Same revocation as the request overloads, with provider settings resolved from the context
     * instead.
     */
    @Override
    public void revokeGrant(Context context, Realm realm, String grantId) throws ServerException, NotFoundException {
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(context);
        revokeGrant(providerSettings, realm, grantId);
    }

    /**
     * Revokes a grant by deleting its entry and blacklisting the grant id for its client. When no
     * grant entry exists, or compatibility mode is on, legacy metadata entries for the grant are
     * also revoked. The monitor and notification fire only if something was revoked, so an unknown
     * id finishes quietly. Store and blacklist failures become ServerException; an unknown realm
     * on a legacy entry surfaces as NotFoundException.
     */
    private void revokeGrant(OAuth2ProviderSettings providerSettings, Realm realm, String id)
            throws ServerException, NotFoundException {
        logMessage("Revoking grant");
        try {
            Token token = cts.read(id);
            boolean revokedGrantEntry = false;
            boolean revokedLegacyEntry = false;
            if (token != null) {
                cts.delete(id);
                // Decoding from the token read before the delete keeps the client id available for
                // the blacklist call.
                GrantToken grantToken = grantTokenAdapter.fromToken(token);
                statelessTokenHelper.blacklistAuthGrantId(providerSettings, grantToken.grant.clientId, realm, id);
                revokedGrantEntry = true;
            }

            // Older-format nodes may have written legacy entries for the same grant id, so these
            // are checked even when a new-style entry was found, if compatibility mode is on.
            if (token == null || globalProviderSettings.isStatelessGrantTokenUpgradeCompatibilityMode()) {
                // it is possible an old version node has written tokens using the legacy token format
                revokedLegacyEntry = revokeTokensUsingLegacyMetadata(providerSettings, id);
            }

            if (revokedGrantEntry || revokedLegacyEntry) {
                monitor.grantRevoked();
                notificationPublisher.sendGrantRevokedNotification(id);
            }
        } catch (CoreTokenException | BlacklistException e) {
            logError("Failed to revoke grant {}", id, e);
            throw new ServerException("Failed to revoke grant", e);
        }
    }

    /**
     * Finds legacy entries of type OAUTH_STATELESS carrying this grant id. It blacklists the grant
     * once, using the realm and client of the first entry, then deletes every entry. If the first
     * entry's realm cannot be resolved, NotFoundException is thrown before any entry is deleted.
     * Returns whether any entries were found.
     */
    private boolean revokeTokensUsingLegacyMetadata(OAuth2ProviderSettings providerSettings, String id)
            throws CoreTokenException, BlacklistException, NotFoundException, ServerException {
        Collection<Token> tokens = cts.query(new TokenFilterBuilder()
                .withQuery(QueryFilter.and(QueryFilter.equalTo(LegacyStatelessMetadataTokenAdapter.GRANT_ID_FIELD, id),
                        QueryFilter.equalTo(CoreTokenField.TOKEN_TYPE, TokenType.OAUTH_STATELESS)))
                .build());
        boolean blacklisted = false;
        for (Token token : tokens) {
            if (!blacklisted) {
                // multiple entries will exist for the same grant, so blacklist grant using first token
                LegacyStatelessMetadataToken metadata = legacyStatelessMetadataTokenAdapter.fromToken(token);
                try {
                    statelessTokenHelper.blacklistAuthGrantId(providerSettings, metadata.getClientId(),
                            Realms.of(metadata.getRealm()), id);
                    // Set only after the blacklist call succeeds, so later entries are deleted
                    // without blacklisting again.
                    blacklisted = true;
                } catch (RealmLookupException e) {
                    throw new NotFoundException("No realm found for token", e);
                }
            }
            cts.delete(token);
        }
        // An empty result means no legacy data existed for this grant, so the caller does not
        // count it as revoked.
        return !tokens.isEmpty();
    }

    /**
     * Creates the grant entry with no refresh token id; saveNewRefreshToken0 patches the id in
     * later. Expiry is calculated from now, the request's grant type and the client registration.
     * A null client id skips the registration lookup and passes null instead.
     */
    @Override
    protected void saveNewGrant0(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        OpenIdConnectClientRegistration clientRegistration = grant.clientId == null ? null
                : tokenStoreUtils.getClientRegistration(grant.clientId, request);
        Duration currentTime = Duration.millis(Time.currentTimeMillis());
        // getGrantType may return null, for a custom grant type, and that null is passed on to the
        // expiry calculation.
        Duration expiryTime = tokenStoreUtils.calculateGrantExpiryTime(currentTime, getGrantType(request),
                providerSettings, clientRegistration);

        GrantToken grantToken = new GrantToken(grant, expiryTime.getMillis(), null);
        try {
            // Store failures are logged with the grant id and rethrown as ServerException.
            cts.create(grantTokenAdapter.toToken(grantToken));
        } catch (CoreTokenException e) {
            logError("Failed to create grant {}", grant.id, e);
            throw new ServerException("Failed to create grant", e);
        }
    }

    /**
     * Rewrites the grant entry with an expiry calculated from now, or creates it if none exists.
     * An existing entry keeps its refresh token id, so the refresh token already issued stays the
     * accepted one. Without this, the id would become null, which isRefreshTokenRevoked treats as
     * accepting every refresh token of the grant.
     */
    @Override
    public void saveUpdatedGrant(OAuth2Request request, Grant grant) throws ServerException, NotFoundException {
        logMessage("Saving updated grant");
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        OpenIdConnectClientRegistration clientRegistration =
                tokenStoreUtils.getClientRegistration(grant.clientId, request);
        Duration currentTime = Duration.millis(Time.currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateGrantExpiryTime(currentTime, getGrantType(request),
                providerSettings, clientRegistration);
        try {
            Token token = cts.read(grant.id);
            if (token != null) {
                GrantToken oldGrantToken = grantTokenAdapter.fromToken(token);
                GrantToken grantToken = new GrantToken(grant, expiryTime.getMillis(), oldGrantToken.refreshTokenId);
                cts.upsert(grantTokenAdapter.toToken(grantToken));
            } else {
                // With no stored entry there is no refresh token id to keep, so the new entry
                // starts with none.
                GrantToken grantToken = new GrantToken(grant, expiryTime.getMillis(), null);
                cts.create(grantTokenAdapter.toToken(grantToken));
            }
        } catch (CoreTokenException e) {
            logError("Failed to create grant {}", grant.id, e);
            throw new ServerException("Failed to create grant", e);
        }
    }

    /**
     * Lists a resource owner's grants in a realm with one query: matching user id and either a
     * new-style grant entry or a legacy metadata entry in that realm. Legacy entries whose grant
     * id already has a new-style entry are dropped to avoid duplicates. New entries map one to
     * one, legacy entries are grouped per grant, and grants from new entries come first.
     */
    @Override
    public List<GrantWithExpiry> findAllGrants(Realm realm, String resourceOwnerId)
            throws ServerException, NotFoundException {
        logMessage("Finding all grants in realm {} for resource owner", realm);
        QueryFilter<CoreTokenField> grantQuery = QueryFilter.and(
                QueryFilter.equalTo(CoreTokenField.TOKEN_TYPE, TokenType.OAUTH2_STATELESS_GRANT),
                QueryFilter.equalTo(GrantTokenCtsAdapter.REALM_FIELD, realm));
        QueryFilter<CoreTokenField> legacyMetadataQuery = QueryFilter.and(
                QueryFilter.equalTo(CoreTokenField.TOKEN_TYPE, TokenType.OAUTH_STATELESS),
                QueryFilter.equalTo(LegacyStatelessMetadataTokenAdapter.REALM_FIELD, realm));
        QueryFilter<CoreTokenField> query = QueryFilter.and(
                QueryFilter.equalTo(CoreTokenField.USER_ID, resourceOwnerId),
                QueryFilter.or(grantQuery, legacyMetadataQuery));

        final Collection<Token> tokens;
        try {
            tokens = cts.query(new TokenFilterBuilder().withQuery(query).build());
        } catch (CoreTokenException e) {
            throw new ServerException("Failed to query CTS for grants", e);
        }

        List<GrantWithExpiry> result;
        // An empty query result returns an immutable empty list, so callers must not add to it.
        if (tokens.size() > 0) {
            result = new ArrayList<>();
            List<GrantToken> grantTokens = findTokens(tokens, TokenType.OAUTH2_STATELESS_GRANT, grantTokenAdapter);
            List<LegacyStatelessMetadataToken> metadataTokens = findTokens(tokens, TokenType.OAUTH_STATELESS,
                    legacyStatelessMetadataTokenAdapter);
            List<LegacyStatelessMetadataToken> metadataTokensExcludingExistingGrants =
                    getMetadataTokensExcludingExistingGrants(grantTokens, metadataTokens);

            // Realm provider settings decide whether grants report -1 (no expiry) or a stored or
            // computed expiry time.
            OAuth2ProviderSettings settings = providerSettingsFactory.getRealmProviderSettings(realm);
            List<GrantWithExpiry> fromGrantTokens = getGrantWithExpiry(settings, grantTokens);
            List<GrantWithExpiry> fromMetadata =
                    getGrantWithExpiry(settings, realm, metadataTokensExcludingExistingGrants);
            result.addAll(fromGrantTokens);
            result.addAll(fromMetadata);
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Picks the grant type used for expiry: a parseable grant_type parameter wins. Otherwise a
     * response_type containing code gives AUTHORIZATION_CODE, and a missing or empty grant_type
     * gives IMPLICIT; anything else, or a null request, gives null. For example, grant_type absent
     * with response_type "token" gives IMPLICIT. An unparseable custom grant_type with
     * response_type "token" gives null, because the grant_type is not empty.
     */
    private GrantType getGrantType(OAuth2Request request) {
        if(request != null) {
            String requestedGrantType = request.<String>getParameter("grant_type");
            if (requestedGrantType != null) {
                try {
                    return GrantType.parseTokenEndpointReference(requestedGrantType);
                } catch (UnsupportedGrantTypeException e) {
                    /*
                     * Custom grant type. Ignore exception as it won't be a parameter that we'll use
                     * to calculate expiry time.
                     */
                }
            }
            Set<String> responseTypes = Utils.splitResponseType(request.<String>getParameter("response_type"));
            if (responseTypes.contains("code")) {
                return GrantType.AUTHORIZATION_CODE;
            } else if (StringUtils.isEmpty(requestedGrantType)) {
                // implicit grant
                return GrantType.IMPLICIT;
            }
        }
        return null;
    }

    /**
     * Builds the set of grant ids held in new-style entries and keeps only legacy entries whose
     * grant id is not in it. For example, new entries for grants A and B with legacy entries for B
     * and C keep only C.
     */
    private List<LegacyStatelessMetadataToken> getMetadataTokensExcludingExistingGrants(List<GrantToken> grantTokens,
            List<LegacyStatelessMetadataToken> metadataTokens) {
        Set<String> existingGrants = new HashSet<>();
        for (GrantToken grantToken : grantTokens) {
            existingGrants.add(grantToken.grant.id);
        }
        List<LegacyStatelessMetadataToken> metadataTokensExcludingExistingGrants = new ArrayList<>();
        for (LegacyStatelessMetadataToken metadataToken : metadataTokens) {
            if (!existingGrants.contains(metadataToken.getGrantId())) {
                metadataTokensExcludingExistingGrants.add(metadataToken);
            }
        }
        return metadataTokensExcludingExistingGrants;
    }

    /**
     * Groups legacy entries by grant id and builds one Grant per group, using the first entry's
     * client, owner and realm plus the scopes merged from all entries. A group whose client
     * registration no longer exists in the realm is skipped, so grants of removed clients are not
     * listed. Each group's expiry comes from getMaxExpiryTime.
     */
    private List<GrantWithExpiry> getGrantWithExpiry(OAuth2ProviderSettings settings, Realm realm,
            List<LegacyStatelessMetadataToken> metadataTokens) throws NotFoundException, ServerException {
        Map<String, List<LegacyStatelessMetadataToken>> grants = groupMetadataByGrantId(metadataTokens);
        List<GrantWithExpiry> result = new ArrayList<>();
        for (Map.Entry<String, List<LegacyStatelessMetadataToken>> entry : grants.entrySet()) {
            // Scope is the union over all entries of the grant; entries with {read} and {write}
            // give {read, write}.
            Set<String> grantScope = mergeScopes(entry.getValue());
            // Every group holds at least one entry, since groupMetadataByGrantId creates a list
            // only when adding a token to it.
            LegacyStatelessMetadataToken firstToken = entry.getValue().get(0);
            Grant grant = new Grant(entry.getKey(), firstToken.getClientId(), firstToken.getResourceOwnerId(),
                    firstToken.getRealm(), grantScope);
            OpenIdConnectClientRegistration clientRegistration;
            try {
                clientRegistration = clientRegistrationStore.get(firstToken.getClientId(), realm);
            } catch (InvalidClientException e) {
                // client no longer exists for this grant
                logMessage("Client {} no longer exists in realm {} for grant {}", firstToken.getClientId(),
                        realm, entry.getKey());
                continue;
            }
            long expiryTime = getMaxExpiryTime(entry.getValue(), settings, clientRegistration);
            result.add(new GrantWithExpiry(grant, expiryTime));
        }
        return result;
    }

    private Set<String> mergeScopes(List<LegacyStatelessMetadataToken> tokens) {
        Set<String> grantScope = new HashSet<>();
        for (LegacyStatelessMetadataToken metadataToken : tokens) {
            grantScope.addAll(metadataToken.getScope());
        }
        return grantScope;
    }

    /**
     * New-style grants report -1, meaning no expiry, when refresh tokens are both issued and
     * reissued on refresh; otherwise they report the expiry stored in the entry.
     */
    private List<GrantWithExpiry> getGrantWithExpiry(OAuth2ProviderSettings settings, List<GrantToken> grantTokens)
            throws ServerException {
        List<GrantWithExpiry> result = new ArrayList<>();
        for (GrantToken grantToken : grantTokens) {
            long expiryTime = settings.issueRefreshTokens() && settings.issueRefreshTokensOnRefreshingToken()
                    ? -1 : grantToken.expiryTime;
            result.add(new GrantWithExpiry(grantToken.grant, expiryTime));
        }
        return result;
    }

    /**
     * Uses a HashMap, so the order in which grants come back from the legacy listing is
     * unspecified.
     */
    private Map<String, List<LegacyStatelessMetadataToken>> groupMetadataByGrantId(
            List<LegacyStatelessMetadataToken> metadataTokens) {
        Map<String, List<LegacyStatelessMetadataToken>> metadataTokensByGrantId = new HashMap<>();
        for (LegacyStatelessMetadataToken token : metadataTokens) {
            List<LegacyStatelessMetadataToken> tokenForGrant = metadataTokensByGrantId.get(token.getGrantId());
            if (tokenForGrant == null) {
                tokenForGrant = new ArrayList<>();
                metadataTokensByGrantId.put(token.getGrantId(), tokenForGrant);
            }
            tokenForGrant.add(token);
        }
        return metadataTokensByGrantId;
    }

    /**
     * Keeps only tokens whose type equals the given type exactly and decodes each with the
     * adapter, so one mixed query result can be split by type.
     */
    private <T> List<T> findTokens(Collection<Token> tokens, TokenType type, TokenAdapter<T> adapter) {
        List<T> result = new ArrayList<>();
        for (Token token : tokens) {
            if (token.getType() == type) {
                result.add(adapter.fromToken(token));
            }
        }
        return result;
    }

    /**
     * Returns -1, meaning no expiry, when refresh tokens are issued and reissued on refresh, or as
     * soon as any entry has expiry -1. Otherwise it returns the latest expiry, with refresh tokens
     * extended by one access token lifetime. For example, an access token expiring at 5,000,000 ms
     * and a refresh token at 8,000,000 ms with a 3,600,000 ms lifetime give 11,600,000.
     */
    private long getMaxExpiryTime(List<LegacyStatelessMetadataToken> tokens,
                                  OAuth2ProviderSettings oAuth2ProviderSettings,
                                  OpenIdConnectClientRegistration clientRegistration) throws ServerException {
        if (oAuth2ProviderSettings.issueRefreshTokens() && oAuth2ProviderSettings.issueRefreshTokensOnRefreshingToken()) {
            // token will never expire as there is no grant and the refresh_token never expires
            return -1;
        }
        // Starts at -1, so any real expiry is larger; an empty list would return -1.
        long maxExpiryMilliseconds = -1;
        for (LegacyStatelessMetadataToken token : tokens) {
            long tokenExpiryMilliseconds = token.getExpiryTime();
            if (tokenExpiryMilliseconds == -1) {
                return -1;
            }
            // Matched by token name; an access token issued just before its refresh token expires
            // can outlive it by one lifetime.
            if ("refresh_token".equals(token.getName())) {
                tokenExpiryMilliseconds += tokenStoreUtils.getAccessTokenLifetime(oAuth2ProviderSettings,
                        clientRegistration).getMillis();
            }
            if (tokenExpiryMilliseconds > maxExpiryMilliseconds) {
                maxExpiryMilliseconds = tokenExpiryMilliseconds;
            }
        }
        return maxExpiryMilliseconds;
    }

    /**
     * The helper deletes the access token and returns its claims, or nothing, in which case no
     * store action, monitor count or notification happens. In compatibility mode the legacy entry
     * under the JWT id is deleted too. The notification carries the audit tracking id, not the
     * token id.
     */
    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId)
            throws ServerException, NotFoundException {
        logMessage("Deleting access token");
        Optional<JwtClaimsSet> deletedTokenClaims = statelessTokenHelper.deleteAccessToken(request, tokenId);
        // rethrowConsumer lets the checked ServerException thrown inside the lambda escape to the
        // caller.
        deletedTokenClaims.ifPresent(LambdaExceptionUtils.rethrowConsumer(claims -> {
            String jwtId = claims.getJwtId();
            if (globalProviderSettings.isStatelessGrantTokenUpgradeCompatibilityMode()) {
                //it is possible an old version node has written tokens using the legacy token format
                try {
                    cts.delete(jwtId);
                } catch (CoreTokenException e) {
                    logError("Could not delete token", e);
                    throw new ServerException("Could not delete token");
                }
            }
            monitor.accessTokenRevoked();
            notificationPublisher.sendAccessTokenRevokedNotification(auditTrackingId);
        }));
    }

    /**
     * The helper deletes the refresh token, using isRefreshTokenRevoked, and returns its claims if
     * there was one to delete. In compatibility mode, the legacy entry under the JWT id is deleted
     * and the grant entry is left unchanged. Otherwise, the grant's refresh token id is
     * overwritten so that isRefreshTokenRevoked rejects the grant's refresh tokens.
     */
    @Override
    public void deleteRefreshToken(OAuth2Request request, String tokenId) throws ServerException, NotFoundException {
        logMessage("Deleting refresh token");
        Optional<JwtClaimsSet> deletedTokenClaims =
                statelessTokenHelper.deleteRefreshToken(request, tokenId, this::isRefreshTokenRevoked);
        deletedTokenClaims.ifPresent(LambdaExceptionUtils.rethrowConsumer(claims -> {
            try {
                if (globalProviderSettings.isStatelessGrantTokenUpgradeCompatibilityMode()) {
                    String jwtId = claims.getJwtId();
                    cts.delete(jwtId);
                } else {
                    // If there is a grant and the token exists, update the id to an arbitrary value so it will
                    // no longer be valid. Otherwise no action is needed as the token is not tracked.
                    String grantId = claims.get("authGrantId").asString();

                    if (StringUtils.isNotEmpty(grantId)) {
                        Token read = cts.read(grantId);
                        if (read != null) {
                            GrantToken grantToken = grantTokenAdapter.fromToken(read);
                            // A fixed non-null marker is used because a null id would make the
                            // revocation check accept every refresh token of the grant.
                            grantToken.refreshTokenId = "deleted";
                            // Update is given both the entry as read and the rebuilt one.
                            cts.update(read, grantTokenAdapter.toToken(grantToken));
                        }
                    }
                }
            } catch (CoreTokenException e) {
                logError("Could not delete token", e);
                throw new ServerException("Could not delete token");
            }
        }));
    }


    /**
     * Introspection is left to the helper, which gets isRefreshTokenRevoked so that revoked
     * refresh tokens can be recognised.
     */
    @Override
    public IntrospectableToken read(OAuth2Request request, String tokenId) throws ServerException {
        logMessage("Reading token");
        return statelessTokenHelper.read(request, tokenId, this::isRefreshTokenRevoked);
    }
}
