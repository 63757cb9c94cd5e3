package org.braledex.oauth2.core;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.InvalidScopeException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.oauth2.core.tokenexchange.ExchangeableToken;
import org.braledex.oauth2.core.tokenexchange.TokenExchanger;
import org.braledex.oauth2.core.tokenexchange.TokenValidator;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenExchangerException;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenValidatorException;
import org.braledex.openam.oauth2.token.macaroon.MacaroonTokenStore;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;

/**
 * The OAuth2 provider settings of a realm.
 */
public interface OAuth2ProviderSettings {

    /** Whether tokens are stateless JWTs. */
    boolean isStatelessTokensEnabled() throws ServerException;

    /** Whether tokens are macaroons. */
    boolean isMacaroonTokensEnabled() throws ServerException;

    /** Whether refresh tokens are issued. */
    boolean issueRefreshTokens();

    /** Whether a new refresh token is issued when a token is refreshed. */
    boolean issueRefreshTokensOnRefreshingToken();

    /** Gets the authorization code lifetime, in seconds. */
    long getAuthorizationCodeLifetime();

    /** Gets the access token lifetime, in seconds. */
    long getAccessTokenLifetime();

    /** Gets the refresh token lifetime, in seconds; negative when refresh tokens never expire. */
    long getRefreshTokenLifetime();

    /** Gets the device code lifetime, in seconds. */
    long getDeviceCodeLifetime();

    /** Gets the lifetime of a back-channel authentication request id, in seconds. */
    int getBackChannelAuthReqIdLifetime();

    /** Gets the shortest interval between polls of a back-channel authentication request, in seconds. */
    int getBackChannelAuthReqIdPollingInterval();

    /** Gets the keys that verify the signatures the authentication service puts on request values. */
    Stream<VerificationKey> getAuthenticityVerificationKeys();

    /** Gets the amr value of each auth module, by module name. */
    Map<String, String> getAMRAuthModuleMappings();

    /** Whether the claims request parameter is supported. */
    boolean getClaimsParameterSupported();

    /** Whether user info claims are always added to ID tokens. */
    boolean isAlwaysAddClaimsToToken();

    /** Whether OpenID Connect session (OPS) tokens are stored. */
    boolean shouldStoreOpsTokens();

    /** Gets the algorithms ID tokens may be signed with. */
    Collection<String> getSupportedIDTokenSigningAlgorithms();

    /**
     * Gets the claims about the access token's resource owner that its scope grants.
     *
     * @param clientRegistration The client.
     * @param accessToken The access token, or null to use the request's scope and resource owner.
     * @param request The request.
     * @return The claims.
     * @throws UnauthorizedClientException If the client may not read the claims.
     * @throws InvalidRequestException If the request is not valid.
     * @throws ServerException If the claims cannot be read.
     * @throws NotFoundException If the realm has no provider.
     */
    UserInfoClaims getUserInfo(ClientRegistration clientRegistration, AccessToken accessToken, OAuth2Request request)
            throws UnauthorizedClientException, InvalidRequestException, ServerException, NotFoundException;

    /**
     * Runs the realm's access token modification script on a new access token.
     *
     * @param accessToken The access token.
     * @param request The request.
     * @throws ServerException If the script fails.
     */
    void modifyAccessToken(AccessToken accessToken, OAuth2Request request) throws ServerException;

    /** Whether stateless tokens are encrypted. */
    boolean isTokenEncryptionEnabled();

    /** Whether stateless tokens are compressed. */
    boolean isTokenCompressionEnabled();

    /** Gets the key stateless tokens are encrypted with. */
    CryptoKey getStatelessTokenEncryptionKey() throws ServerException;

    /** Gets the key stateless tokens are signed with. */
    SigningKey getStatelessTokenSigningKey() throws ServerException;

    /** Gets the algorithm stateless tokens are signed with. */
    JwsAlgorithm getTokenSigningAlgorithm();

    /** Gets the keys that verify stateless tokens signed by the key with the id; all keys for a null id. */
    Stream<? extends CryptoKey> getStatelessTokenVerificationKeys(String keyId);

    /** Gets the keys that decrypt stateless tokens. */
    Stream<DataDecryptionKey> getStatelessTokenDecryptionKeys();

    /** Gets the provider's own keys. */
    SecretsProviderFacade getProviderKeys();

    /** Gets the format macaroon tokens are written in. */
    MacaroonTokenStore.MacaroonTokenFormat getMacaroonTokenFormat();

    /**
     * Gets the audiences a JWT sent to the provider may name: the issuer and the realm's allowed values.
     *
     * @param uris The realm's URIs.
     * @return The audiences.
     * @throws ServerException If the issuer cannot be read.
     * @throws NotFoundException If the realm has no provider.
     */
    Collection<String> getAcceptedAudienceValues(OAuth2Uris uris) throws ServerException, NotFoundException;

    /**
     * Gets the validators of the token types that may be exchanged, by token type.
     *
     * @return The validators.
     * @throws UnsupportedTokenValidatorException If a configured validator cannot be made.
     */
    Map<String, TokenValidator<ExchangeableToken>> getAllowedTokenValidators()
            throws ServerException, UnsupportedTokenValidatorException;

    /**
     * Gets the token exchangers, by "subject token type=>requested token type".
     *
     * @return The exchangers.
     * @throws UnsupportedTokenExchangerException If a configured exchanger cannot be made.
     */
    Map<String, TokenExchanger<ExchangeableToken>> getAllowedTokenExchangers()
            throws ServerException, UnsupportedTokenExchangerException;

    /** Gets the exchanger used when no token type is requested; the realm config names none. */
    Optional<TokenExchanger<ExchangeableToken>> defaultTokenExchanger() throws ServerException;

    /**
     * Checks the scope an access token is asked for against the realm's supported scopes.
     *
     * @param clientRegistration The client.
     * @param scope The scope asked for.
     * @param request The request.
     * @return The scope.
     * @throws InvalidScopeException If the scope is empty or holds a scope the realm does not support.
     */
    Set<String> validateAccessTokenScope(ClientRegistration clientRegistration, Set<String> scope,
            OAuth2Request request) throws ServerException, InvalidScopeException;

    /**
     * Decides which of the scope the subject is granted.
     *
     * @param clientRegistration The client.
     * @param subject The subject.
     * @param scope The scope asked for.
     * @param accessToken Whether the scope is for an access token.
     * @return The decision.
     */
    ScopeDecision evaluate(ClientRegistration clientRegistration, Subject subject, Set<String> scope,
            boolean accessToken);

    /**
     * The scope granted by an evaluation.
     */
    interface ScopeDecision {

        /** Gets the scope granted. */
        Set<String> getGrantedScope();
    }
}
