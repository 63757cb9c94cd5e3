/*
 * Builds the OAuth2 provider settings of one realm from the realm's provider config, its secrets,
 * its identities and its scripts. Each get overload first reduces the request, context or path to
 * a Realm and then ends in getRealmProviderSettings(Realm), which wraps the realm's config in a
 * new RealmSettings. RealmSettings answers most settings by asking the held config object. It
 * finds keys through the realm's secrets under purpose labels, builds user info claims from
 * identity attributes or from a script, and makes token validators and exchangers through the
 * injector. The factory keeps no per-realm state, so each call returns a fresh settings object.
 */
package org.braledex.oauth2.core;

import com.google.inject.Injector;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.script.Bindings;
import javax.script.SimpleBindings;
import javax.security.auth.Subject;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.oauth2.core.exceptions.InvalidScopeException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.tokenexchange.ExchangeableToken;
import org.braledex.oauth2.core.tokenexchange.TokenExchanger;
import org.braledex.oauth2.core.tokenexchange.TokenValidator;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenExchangerException;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenValidatorException;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2ProviderConfig;
import org.braledex.openam.oauth2.token.macaroon.MacaroonTokenStore;
import org.braledex.openam.scripting.ScriptEvaluator;
import org.braledex.openam.scripting.ScriptObject;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.services.context.Context;

/**
 * Gives the OAuth2 provider settings of a realm, read from the realm's provider config and secrets.
 */
@Singleton
public class OAuth2ProviderSettingsFactory {

    /** The user info claims each scope grants, and the identity attribute each claim is read from. */
    private static final Map<String, Map<String, String>> SCOPE_CLAIMS = Map.of(
            "profile", Map.of("name", "cn", "given_name", "givenName", "family_name", "sn",
                    "zoneinfo", "preferredtimezone", "locale", "preferredlocale"),
            "email", Map.of("email", "mail"),
            "address", Map.of("address", "postaladdress"),
            "phone", Map.of("phone_number", "telephonenumber"));

    /**
     * Shared by all realms; RealmSettings asks it for the one realm it wraps.
     */
    private final OAuth2ProviderConfig providerConfig;
    private final Secrets secrets;
    private final CoreWrapper coreWrapper;
    private final ScriptEvaluator scriptEvaluator;
    /**
     * Used only by instance(), to make the token validator and exchanger classes the realm config
     * names.
     */
    private final Injector injector;

    /**
     * Creates the factory.
     *
     * @param providerConfig The provider's config.
     * @param secrets The realms' secrets.
     * @param coreWrapper Looks up identities.
     * @param scriptEvaluator Runs the access token modification and OIDC claims scripts.
     * @param injector Makes the configured token validators and exchangers.
     */
    @Inject
    public OAuth2ProviderSettingsFactory(OAuth2ProviderConfig providerConfig, Secrets secrets,
            CoreWrapper coreWrapper, ScriptEvaluator scriptEvaluator, Injector injector) {
        this.providerConfig = providerConfig;
        this.secrets = secrets;
        this.coreWrapper = coreWrapper;
        this.scriptEvaluator = scriptEvaluator;
        this.injector = injector;
    }

    /** Gets the settings of the request's realm; throws NotFoundException if it has no provider. */
    public OAuth2ProviderSettings get(OAuth2Request request) throws NotFoundException {
        return getRealmProviderSettings(request.getRealm());
    }

    /** Gets the settings of the realm, or of the request's realm when the realm is null. */
    public OAuth2ProviderSettings get(OAuth2Request request, Realm realm) throws NotFoundException {
        return getRealmProviderSettings(realm == null ? request.getRealm() : realm);
    }

    /** Gets the settings of the context's realm. */
    public OAuth2ProviderSettings get(Context context) throws NotFoundException {
        return getRealmProviderSettings(context.getRealm());
    }

    /** Gets the settings of the realm with the path. */
    public OAuth2ProviderSettings getRealmProviderSettings(String realm) throws NotFoundException {
        try {
            // A path that names no realm is reported as NotFoundException, so callers handle an
            // unknown realm and a realm without a provider the same way.
            return getRealmProviderSettings(Realms.of(realm));
        } catch (RealmLookupException e) {
            throw new NotFoundException("No realm " + realm, e);
        }
    }

    /** Gets the settings of the realm; throws NotFoundException if it has no provider. */
    public OAuth2ProviderSettings getRealmProviderSettings(Realm realm) throws NotFoundException {
        // A realm whose realmSingleton is empty has no OAuth2 provider; the exception message
        // names the realm's path.
        return new RealmSettings(realm, providerConfig.realmSingleton(realm)
                .orElseThrow(() -> new NotFoundException("No OAuth2 provider in realm " + realm.asPath())));
    }

    /**
     * Holds the realm and its config object and reads settings from that object on each call
     * rather than copying them, so nothing is cached here.
     */
    private final class RealmSettings implements OAuth2ProviderSettings {

        private final Realm realm;
        private final OAuth2ProviderConfig.Realm config;

        private RealmSettings(Realm realm, OAuth2ProviderConfig.Realm config) {
            this.realm = realm;
            this.config = config;
        }

        @Override
        public boolean isStatelessTokensEnabled() {
            return config.statelessTokensEnabled();
        }

        @Override
        public boolean isMacaroonTokensEnabled() {
            return config.macaroonTokensEnabled();
        }

        @Override
        public boolean issueRefreshTokens() {
            return config.issueRefreshToken();
        }

        @Override
        public boolean issueRefreshTokensOnRefreshingToken() {
            return config.issueRefreshTokenOnRefreshedToken();
        }

        @Override
        public long getAuthorizationCodeLifetime() {
            return config.codeLifetime();
        }

        @Override
        public long getAccessTokenLifetime() {
            return config.accessTokenLifetime();
        }

        @Override
        public long getRefreshTokenLifetime() {
            return config.refreshTokenLifetime();
        }

        @Override
        public long getDeviceCodeLifetime() {
            return config.deviceCodeLifetime();
        }

        @Override
        public int getBackChannelAuthReqIdLifetime() {
            return config.cibaAuthReqIdLifetime();
        }

        @Override
        public int getBackChannelAuthReqIdPollingInterval() {
            return config.cibaMinimumPollingInterval();
        }

        @Override
        public Stream<VerificationKey> getAuthenticityVerificationKeys() {
            // Returns every valid secret for the purpose, not only the active one, so a signature
            // can be checked against any of the valid keys.
            return valid(Purpose.purpose("am.services.oauth2.jwt.authenticity.signing.HMAC", VerificationKey.class));
        }

        @Override
        public Map<String, String> getAMRAuthModuleMappings() {
            // An unset mapping becomes an empty map, so callers need no null check.
            return config.amrMappings().orElse(Collections.emptyMap());
        }

        @Override
        public boolean getClaimsParameterSupported() {
            return config.claimsParameterSupported();
        }

        @Override
        public boolean isAlwaysAddClaimsToToken() {
            return config.alwaysAddClaimsToToken();
        }

        @Override
        public boolean shouldStoreOpsTokens() {
            return config.storeOpsTokens();
        }

        @Override
        public Collection<String> getSupportedIDTokenSigningAlgorithms() {
            return config.supportedIDTokenSigningAlgorithms();
        }

        @Override
        public UserInfoClaims getUserInfo(ClientRegistration clientRegistration, AccessToken accessToken,
                OAuth2Request request) throws ServerException {
            // With a token, the token's scope is used; without one, the request's scope parameter
            // is split into a set by Utils.stringToSet.
            Set<String> scope = accessToken == null ? Utils.stringToSet(request.getParameter("scope"))
                    : accessToken.getScope();
            // Without a token, the resource owner comes from the request's context and may be
            // absent.
            String resourceOwnerId = accessToken == null
                    ? request.getContextFor(OAuth2Request.ContextKey.RESOURCE_OWNER, String.class).orElse(null)
                    : accessToken.getResourceOwnerId();
            Map<String, Object> values = new HashMap<>();
            Map<String, List<String>> compositeScopes = new HashMap<>();
            // No resource owner means no identity to read, so empty claims are returned without a
            // lookup.
            if (resourceOwnerId == null) {
                return new UserInfoClaims(values, compositeScopes);
            }
            try {
                AMIdentity identity = coreWrapper.getIdentity(resourceOwnerId, realm);
                ScriptConfiguration script = config.oidcClaimsScript();
                // A non-empty claims script replaces the built-in mapping below entirely: its
                // result is copied into a new HashMap and compositeScopes stays empty.
                if (script.getScript() != null && !script.getScript().isEmpty()) {
                    Bindings bindings = new SimpleBindings();
                    bindings.put("scopes", scope);
                    bindings.put("identity", identity);
                    Map<String, Object> claims = scriptEvaluator.evaluateScript(
                            new ScriptObject(script.getName(), script.getScript(), script.getLanguage()), bindings);
                    return new UserInfoClaims(new HashMap<>(claims), compositeScopes);
                }
                // Scopes missing from SCOPE_CLAIMS, such as openid, add nothing. For scope email
                // with a non-empty mail attribute, email is set to the attribute's first value and
                // compositeScopes gets email mapped to [email].
                for (String scopeName : scope) {
                    for (Map.Entry<String, String> claim : SCOPE_CLAIMS.getOrDefault(scopeName, Map.of()).entrySet()) {
                        Set<String> attribute = identity.getAttribute(claim.getValue());
                        // A missing or empty attribute adds no claim; a multi-valued one gives
                        // only the first value its iterator returns.
                        if (attribute != null && !attribute.isEmpty()) {
                            values.put(claim.getKey(), attribute.iterator().next());
                            compositeScopes.computeIfAbsent(scopeName, s -> new ArrayList<>())
                                    .add(claim.getKey());
                        }
                    }
                }
            } catch (IdRepoException | SSOException e) {
                // Identity lookup and attribute read failures both surface as ServerException.
                throw new ServerException("Could not read the user's claims", e);
            } catch (org.braledex.openam.scripting.ScriptException | javax.script.ScriptException e) {
                throw new ServerException("Could not run the OIDC claims script", e);
            }
            return new UserInfoClaims(values, compositeScopes);
        }

        @Override
        public void modifyAccessToken(AccessToken accessToken, OAuth2Request request) throws ServerException {
            try {
                ScriptConfiguration script = config.accessTokenModificationScript();
                // Without a script, the method returns before the identity lookup, so a realm with
                // no script does no extra work.
                if (script.getScript() == null || script.getScript().isEmpty()) {
                    return;
                }
                Bindings bindings = new SimpleBindings();
                // The script's return value is ignored, so it can change the token only through
                // this bound object.
                bindings.put("accessToken", accessToken);
                bindings.put("scopes", accessToken.getScope());
                bindings.put("identity", coreWrapper.getIdentity(accessToken.getResourceOwnerId(), realm));
                scriptEvaluator.evaluateScript(
                        new ScriptObject(script.getName(), script.getScript(), script.getLanguage()), bindings);
            } catch (org.braledex.openam.scripting.ScriptException | javax.script.ScriptException e) {
                throw new ServerException("Could not run the access token modification script", e);
            }
        }

        @Override
        public boolean isTokenEncryptionEnabled() {
            return config.tokenEncryptionEnabled();
        }

        @Override
        public boolean isTokenCompressionEnabled() {
            return config.tokenCompressionEnabled();
        }

        @Override
        public CryptoKey getStatelessTokenEncryptionKey() throws ServerException {
            // The active encryption key; when none is active, active() turns the lookup failure
            // into ServerException.
            return active(Purpose.purpose(ENCRYPTION_LABEL, DataEncryptionKey.class));
        }

        @Override
        public SigningKey getStatelessTokenSigningKey() throws ServerException {
            // The label depends on the configured algorithm's type, so changing the algorithm
            // changes which secrets are looked up.
            return active(Purpose.purpose(signingLabel(), SigningKey.class));
        }

        @Override
        public JwsAlgorithm getTokenSigningAlgorithm() {
            // The config enum's constant name must match a JwsAlgorithm constant; otherwise
            // valueOf throws IllegalArgumentException.
            return JwsAlgorithm.valueOf(config.tokenSigningAlgorithm().name());
        }

        @Override
        public Stream<? extends CryptoKey> getStatelessTokenVerificationKeys(String keyId) {
            // A token that names a key id is checked only against keys with that stable id; a null
            // id keeps every valid key.
            return valid(Purpose.purpose(signingLabel(), VerificationKey.class))
                    .filter(key -> keyId == null || keyId.equals(key.getStableId()));
        }

        @Override
        public Stream<DataDecryptionKey> getStatelessTokenDecryptionKeys() {
            return valid(Purpose.purpose(ENCRYPTION_LABEL, DataDecryptionKey.class));
        }

        @Override
        public SecretsProviderFacade getProviderKeys() {
            return secrets.getRealmSecrets(realm);
        }

        @Override
        public MacaroonTokenStore.MacaroonTokenFormat getMacaroonTokenFormat() {
            return config.macaroonTokenFormat();
        }

        @Override
        public Collection<String> getAcceptedAudienceValues(OAuth2Uris uris) {
            // A LinkedHashSet keeps the issuer first and drops an allowed value equal to it.
            Set<String> audiences = new LinkedHashSet<>();
            audiences.add(uris.getIssuer());
            config.allowedAudienceValues().ifPresent(audiences::addAll);
            return audiences;
        }

        @Override
        public Map<String, TokenValidator<ExchangeableToken>> getAllowedTokenValidators()
                throws UnsupportedTokenValidatorException {
            Map<String, TokenValidator<ExchangeableToken>> validators = new HashMap<>();
            // Each entry reads "token type|class name". The key is the text before the last '|',
            // so a key may itself hold '|'. A later entry with the same key replaces an earlier
            // one.
            for (String entry : config.tokenValidatorClasses()) {
                validators.put(entry.substring(0, entry.lastIndexOf('|')), instance(entry, TokenValidator.class,
                        UnsupportedTokenValidatorException::new));
            }
            return validators;
        }

        @Override
        public Map<String, TokenExchanger<ExchangeableToken>> getAllowedTokenExchangers()
                throws UnsupportedTokenExchangerException {
            Map<String, TokenExchanger<ExchangeableToken>> exchangers = new HashMap<>();
            for (String entry : config.tokenExchangeClasses()) {
                // Exchanger keys read "subject token type=>requested token type", split from the
                // class name by the last '|' as with the validators.
                exchangers.put(entry.substring(0, entry.lastIndexOf('|')), instance(entry, TokenExchanger.class,
                        UnsupportedTokenExchangerException::new));
            }
            return exchangers;
        }

        @Override
        public Optional<TokenExchanger<ExchangeableToken>> defaultTokenExchanger() {
            // The realm config names no default exchanger, so this is always empty.
            return Optional.empty();
        }

        @Override
        public Set<String> validateAccessTokenScope(ClientRegistration clientRegistration, Set<String> scope,
                OAuth2Request request) throws InvalidScopeException {
            // Each supported scope entry may carry a description after its first '|'; only the
            // name before it is kept, so "email|Email address" gives "email".
            Set<String> supported = new LinkedHashSet<>();
            Optional.ofNullable(config.supportedScopes()).orElse(Set.of())
                    .forEach(entry -> supported.add(entry.split("\\|", 2)[0]));
            // A null or empty request scope is refused, as is any scope outside the names. With no
            // supported scopes configured, every scope is refused.
            if (scope == null || scope.isEmpty() || !supported.containsAll(scope)) {
                throw new InvalidScopeException("Invalid scope: " + scope);
            }
            // The scope is returned as given, not narrowed.
            return scope;
        }

        @Override
        public ScopeDecision evaluate(ClientRegistration clientRegistration, Subject subject, Set<String> scope,
                boolean accessToken) {
            // Grants the whole requested scope, whatever the client, subject or accessToken flag.
            return () -> scope;
        }

        /** Makes the class an entry "key|class name" names, or throws the exception the factory makes. */
        @SuppressWarnings("unchecked")
        private <T, E extends Exception> T instance(String entry, Class<?> type,
                Function<String, E> failure) throws E {
            // The class name is the text after the last '|', matching the key split in the two
            // callers.
            String className = entry.substring(entry.lastIndexOf('|') + 1);
            try {
                Class<?> implementation = Class.forName(className);
                // Checks the type before the injector makes the class, so a wrong class name fails
                // with the caller's exception type.
                if (!type.isAssignableFrom(implementation)) {
                    throw failure.apply("Not a " + type.getSimpleName() + ": " + className);
                }
                // The cast is unchecked: only the raw type was checked, not the token type
                // parameter.
                return (T) injector.getInstance(implementation);
            } catch (ClassNotFoundException | RuntimeException e) {
                throw failure.apply("Cannot make " + className + ": " + e.getMessage());
            }
        }

        private String signingLabel() {
            // Built from the fixed prefix and the configured algorithm's type; used by both the
            // signing and the verification key lookups.
            return "am.services.oauth2.stateless.signing." + getTokenSigningAlgorithm().getAlgorithmType();
        }

        private <T extends CryptoKey> T active(Purpose<T> purpose) throws ServerException {
            try {
                // Waits for the active secret. With no active secret for the purpose,
                // NoSuchSecretException becomes ServerException.
                return getProviderKeys().getActiveSecret(purpose).getOrThrowIfInterrupted();
            } catch (NoSuchSecretException e) {
                throw new ServerException(e);
            }
        }

        private <T extends CryptoKey> Stream<T> valid(Purpose<T> purpose) {
            // Unlike active(), nothing is translated here; when no secret is valid, callers get
            // whatever the secrets provider returns, which may be an empty stream.
            return getProviderKeys().getValidSecrets(purpose).getOrThrowIfInterrupted();
        }
    }

    /**
     * Shared by the encryption key lookup and the decryption key lookup, so tokens encrypted with
     * the active key are decrypted with keys stored under the same label.
     */
    private static final String ENCRYPTION_LABEL = "am.services.oauth2.stateless.token.encryption.AES";
}
