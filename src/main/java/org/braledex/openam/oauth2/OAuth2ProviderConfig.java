/*
 * Describes the OAuth2 provider service's configuration as annotated interfaces: a Global
 * interface for service-wide settings and a Realm interface for per-realm settings. Both appear as
 * type arguments of the outer interface's GlobalConfiguration and RealmConfiguration supertypes.
 * Each setting is a method marked with @Attribute, which carries an order and, for many settings,
 * an i18n key, a stored name and a resource name. Default methods return a built-in value, while
 * abstract ones leave the value to whatever implements the interface. Nested enums and
 * ChoiceValues classes supply the allowed values for some attributes, mapping each stored value to
 * a label key.
 */
package org.braledex.openam.oauth2;

import com.google.common.collect.ImmutableMap;
import com.sun.identity.authentication.service.AllConfiguredModuleInstances;
import com.sun.identity.authentication.service.ConfiguredAuthServices;
import com.sun.identity.common.configuration.ListValueValidator;
import com.sun.identity.common.configuration.MapValueValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.am.config.ChoiceValues;
import org.braledex.am.config.GlobalConfiguration;
import org.braledex.am.config.RealmConfiguration;
import org.braledex.am.config.ServiceComponentConfig;
import org.braledex.oauth2.core.GlobalOAuth2ProviderSettings;
import org.braledex.oauth2.core.tokenexchange.accesstoken.AccessTokenToAccessTokenExchanger;
import org.braledex.oauth2.core.tokenexchange.accesstoken.AccessTokenToIdTokenExchanger;
import org.braledex.oauth2.core.tokenexchange.accesstoken.OAuth2AccessTokenValidator;
import org.braledex.oauth2.core.tokenexchange.idtoken.IdTokenToAccessTokenExchanger;
import org.braledex.oauth2.core.tokenexchange.idtoken.IdTokenToIdTokenExchanger;
import org.braledex.oauth2.core.tokenexchange.idtoken.OidcIdTokenValidator;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Config.Scope;
import org.braledex.openam.oauth2.remoteconsent.RemoteConsentAgentChoiceValues;
import org.braledex.openam.oauth2.token.macaroon.MacaroonTokenStore;
import org.braledex.openam.scripting.Script;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.utils.CollectionUtils;

/**
 * A representation of the OAuth2 Provider service configuration required by the application.
 *
 */
@Config(
        scope = Scope.SERVICE,
        name = "OAuth2Provider",
        i18nFile = "OAuth2Provider",
        resourceName = "oauth-oidc",
        descriptionKey = "braledex-oauth2-provider-description")
public interface OAuth2ProviderConfig extends
        ServiceComponentConfig,
        GlobalConfiguration<OAuth2ProviderConfig.Global>,
        RealmConfiguration<OAuth2ProviderConfig.Realm> {

    @Config(scope = Scope.GLOBAL)
    interface Global {

        /**
         * An order of -1 is the lowest value in Global, whose other orders are 0, 1, 2, 5, 6, 7
         * and 8; unlike the three blacklist attributes after it, this one carries no i18nKey.
         */
        @Attribute(order  = -1)
        default boolean blacklistingEnabled() { return true; }

        /**
         * The three int blacklist settings return 10000, 60 and 1; their annotations name no
         * validator, so nothing in this interface restricts them to positive values.
         */
        @Attribute(order  = 0, i18nKey = "a134")
        default int blacklistCacheSize() {return 10000; }

        @Attribute(order  = 1, i18nKey = "a135")
        default int blacklistPollInterval() {return 60; }

        @Attribute(order  = 2, i18nKey = "a136")
        default int blacklistPurgeDelay() {return 1; }

        @Attribute(order = 5)
        default boolean statelessGrantTokenUpgradeCompatibilityMode() {
            return false;
        }

        /**
         * The return type is an enum from GlobalOAuth2ProviderSettings rather than a String, so
         * the value is always one of that enum's constants; the default is CTS_ONE_TO_ONE_MODEL.
         */
        @Attribute(order = 6)
        default GlobalOAuth2ProviderSettings.StorageScheme storageScheme() {
            return GlobalOAuth2ProviderSettings.StorageScheme.CTS_ONE_TO_ONE_MODEL;
        }

        @Attribute(order = 7)
        default boolean jwtTokenLifetimeValidationEnabled() {
            return true;
        }

        /**
         * 86400 equals 24 × 60 × 60; the int return type caps any configured value at
         * Integer.MAX_VALUE.
         */
        @Attribute(order = 8)
        default int jwtTokenUnreasonableLifetime() {
            return 86400;
        }

    }

    /**
     * Holds the per-realm settings and is declared public explicitly, though a type nested in an
     * interface is public and static either way, as Global is. The order values do not follow
     * declaration order: usePolicyEngineForScope has 55 and authorisedIdmDelegationClients has
     * 999, although each is declared among attributes in the 400s.
     */
    @Config(scope = Scope.REALM)
    public interface Realm {

        /**
         * The two token-form flags at orders 3 and 6 both default to false; macaroonTokenFormat,
         * at order 620, is a separate attribute with its own default.
         */
        @Attribute(order = 3, i18nKey = "a099")
        default boolean statelessTokensEnabled() {
            return false;
        }

        @Attribute(order = 6)
        default boolean macaroonTokensEnabled() {
            return false;
        }

        /**
         * The three lifetimes are marked requiredValue and default to 120, 604800 and 3600; 604800
         * is 7 × 86400, where 86400 is the Global jwtTokenUnreasonableLifetime default, and 3600
         * is also the jwtTokenLifetime default.
         */
        @Attribute(order  = 10, i18nKey = "a100", name = "braledex-oauth2-provider-authorization-code-lifetime", resourceName = "codeLifetime", requiredValue = true)
        default int codeLifetime() { return 120; }

        @Attribute(order  = 20, i18nKey = "a101", name = "braledex-oauth2-provider-refresh-token-lifetime", resourceName = "refreshTokenLifetime", requiredValue = true)
        default int refreshTokenLifetime() { return 604800; }

        @Attribute(order  = 30, i18nKey = "a102", name = "braledex-oauth2-provider-access-token-lifetime", resourceName = "accessTokenLifetime", requiredValue = true)
        default int accessTokenLifetime() { return 3600; }

        /**
         * Both refresh-token flags default to true; the second annotation lists resourceName
         * before name, which changes nothing because annotation elements are matched by name
         * rather than position.
         */
        @Attribute(order  = 40, i18nKey = "a103", name = "braledex-oauth2-provider-issue-refresh-token", resourceName = "issueRefreshToken")
        default boolean issueRefreshToken() { return true; }

        @Attribute(order  = 50, i18nKey = "a103a", resourceName = "issueRefreshTokenOnRefreshedToken", name = "braledex-oauth2-provider-issue-refresh-token-on-refreshing-token")
        default boolean issueRefreshTokenOnRefreshedToken() { return true; }

        /**
         * Abstract with no default body, so only the implementation supplies the value; the
         * Optional type lets an unset template be expressed as an empty Optional.
         */
        @Attribute(order = 60, i18nKey = "a103b")
        Optional<String> customLoginUrlTemplate();

        /**
         * Returns the canonical name of OpenAMScopeValidator, which resolves from this package
         * without an import; for a class that is not nested, getCanonicalName gives the same text
         * as the getName used in tokenExchangeClasses.
         */
        @Attribute(order  = 70, i18nKey = "a104", name = "braledex-oauth2-provider-scope-implementation-class", resourceName = "scopeImplementationClass", requiredValue = true)
        default String scopeImplementationClass() { return OpenAMScopeValidator.class.getCanonicalName(); }

        /**
         * Builds the default from the OAUTH2_ACCESS_TOKEN_MODIFICATION_SCRIPT global script,
         * taking its id and context, setting an empty name and script body, and choosing GROOVY as
         * the language; the method declares ScriptException, so any caller must catch or propagate
         * it.
         */
        @Attribute(order = 75, i18nKey= "accessTokenModificationScript", name = "oauth2-provider-access-token-modification-script", resourceName = "accessTokenModificationScript")
        @Script("OAUTH2_ACCESS_TOKEN_MODIFICATION")
        default ScriptConfiguration accessTokenModificationScript() throws ScriptException {
            ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.OAUTH2_ACCESS_TOKEN_MODIFICATION_SCRIPT;
            return ScriptConfiguration.builder().setId(scriptDetails.getId()).setName("").setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY).setContext(scriptDetails.getContext()).build();
        }

        @Attribute(order = 78, i18nKey= "accessTokenMayActScript", name = "oauth2-provider-access-token-may-act-script", resourceName = "accessTokenMayActScript")
        @Script("OAUTH2_MAY_ACT")
        default ScriptConfiguration accessTokenMayActScript() {
            return ScriptConfiguration.EMPTY_SCRIPT;
        }

        @Attribute(order = 79, i18nKey= "oidcMayActScript", name = "oauth2-provider-oidc-may-act-script", resourceName = "oidcMayActScript")
        @Script("OAUTH2_MAY_ACT")
        default ScriptConfiguration oidcMayActScript() { return ScriptConfiguration.EMPTY_SCRIPT; }

        /**
         * Follows the same builder steps as accessTokenModificationScript, taking id and context
         * from OIDC_CLAIMS_SCRIPT with an empty name, an empty body and GROOVY, and likewise
         * declares ScriptException.
         */
        @Attribute(order  = 80, i18nKey = "a104aa", name = "braledex-oauth2-provider-oidc-claims-extension-script", resourceName = "oidcClaimsScript")
        @Script("OIDC_CLAIMS")
        default ScriptConfiguration oidcClaimsScript() throws ScriptException {
            ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.OIDC_CLAIMS_SCRIPT;
            return ScriptConfiguration.builder().setId(scriptDetails.getId()).setName("").setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY).setContext(scriptDetails.getContext()).build();
        }

        /**
         * Each entry joins a response type and a handler class name with '|', e.g.
         * "code|org.braledex.oauth2.core.AuthorizationCodeResponseTypeHandler"; device_code and
         * token both map to TokenResponseTypeHandler. These class names are plain string literals,
         * so a renamed handler class is not caught at compile time, unlike tokenExchangeClasses,
         * which builds its names with getName().
         */
        @Attribute(order  = 90, i18nKey = "a105", name = "braledex-oauth2-provider-response-type-map-class", resourceName = "responseTypeClasses")
        default Set<String> responseTypeClasses() {
            return CollectionUtils.asSet(
                    "device_code|org.braledex.oauth2.core.TokenResponseTypeHandler",
                    "token|org.braledex.oauth2.core.TokenResponseTypeHandler",
                    "id_token|org.braledex.openidconnect.IdTokenResponseTypeHandler",
                    "code|org.braledex.oauth2.core.AuthorizationCodeResponseTypeHandler");
        }

        /**
         * Abstract Optional set whose annotation has only an order, with no i18nKey, name or
         * resourceName.
         */
        @Attribute(order = 91)
        Optional<Set<String>> allowedAudienceValues();

        /**
         * Each entry has the form "subjectType=>requestedType|exchangerClass". The four entries
         * cover every pairing of the access_token and id_token types; for example, an id_token
         * exchanged for an access_token maps to IdTokenToAccessTokenExchanger. Because the class
         * names come from getName(), renaming a class updates the default text.
         */
        @Attribute(order  = 95, i18nKey = "a1055", name = "braledex-oauth2-provider-token-exchanger-map-class", resourceName = "tokenExchangeClasses")
        default Set<String> tokenExchangeClasses() {
            return CollectionUtils.asSet(
                    "urn:ietf:params:oauth:token-type:access_token=>urn:ietf:params:oauth:token-type:access_token|" + AccessTokenToAccessTokenExchanger.class.getName(),
                    "urn:ietf:params:oauth:token-type:access_token=>urn:ietf:params:oauth:token-type:id_token|" + AccessTokenToIdTokenExchanger.class.getName(),
                    "urn:ietf:params:oauth:token-type:id_token=>urn:ietf:params:oauth:token-type:id_token|" + IdTokenToIdTokenExchanger.class.getName(),
                    "urn:ietf:params:oauth:token-type:id_token=>urn:ietf:params:oauth:token-type:access_token|" + IdTokenToAccessTokenExchanger.class.getName());
        }

        /**
         * Uses the "tokenType|validatorClass" form without the "=>" part, with one validator per
         * token type: OAuth2AccessTokenValidator for access_token and OidcIdTokenValidator for
         * id_token.
         */
        @Attribute(order  = 96, i18nKey = "a1056", name = "braledex-oauth2-provider-token-validator-map-class", resourceName = "tokenValidatorClasses")
        default Set<String> tokenValidatorClasses() {
            return CollectionUtils.asSet(
                    "urn:ietf:params:oauth:token-type:access_token|" + OAuth2AccessTokenValidator.class.getName(),
                    "urn:ietf:params:oauth:token-type:id_token|" + OidcIdTokenValidator.class.getName());
        }

        /**
         * The default is the single attribute name "uid", while displayNameAttribute below
         * defaults to "cn".
         */
        @Attribute(order  = 100, i18nKey = "a106", name = "braledex-oauth2-provider-authentication-attributes", resourceName = "authenticationAttributes")
        default Set<String> authenticationAttributes() { return CollectionUtils.asSet("uid"); }

        /**
         * Returns a present Optional holding an empty string, unlike tlsOcspResponderUri, which
         * returns Optional.empty(); code that checks only isPresent() sees a value here.
         */
        @Attribute(order = 110, i18nKey = "a107", name = "braledex-oauth2-provider-saved-consent-attribute", resourceName = "savedConsentAttribute")
        default Optional<String> savedConsentAttribute() {
            return Optional.of("");
        }

        @Attribute(order = 120, i18nKey = "a1075")
        default String displayNameAttribute() { return "cn"; }

        /**
         * Has no Optional wrapper, unlike jkwsURI and the other abstract Optional attributes,
         * which can express absence as an empty Optional.
         */
        @Attribute(order = 130, i18nKey = "a108", name = "braledex-oauth2-provider-supported-scopes", resourceName = "supportedScopes")
        Set<String> supportedScopes();

        @Attribute(order = 140, i18nKey = "a109", name = "braledex-oauth2-provider-jkws-uri", resourceName = "jkwsURI")
        Optional<String> jkwsURI();

        /**
         * The default lists two subject types, "public" and "pairwise".
         */
        @Attribute(order = 150, i18nKey = "a110", name = "braledex-oauth2-provider-subject-types-supported", resourceName = "supportedSubjectTypes")
        default Set<String> supportedSubjectTypes() { return CollectionUtils.asSet("public", "pairwise"); }

        @Attribute(order = 155, i18nKey = "a104ac", name = "braledex-oauth2-provider-overrideable-oidc-claims", resourceName = "overrideableOIDCClaims")
        Optional<Set<String>> overrideableOIDCClaims();

        /**
         * This twelve-entry list of HS, RS, ES and PS algorithms at 256, 384 and 512 recurs for
         * request parameters, token endpoint authentication and remote consent signing, and
         * matches the constant names of TokenSigningAlgorithmChoice.
         */
        @Attribute(order = 160, i18nKey = "a111", resourceName = "supportedIDTokenSigningAlgorithms", name = "braledex-oauth2-provider-id-token-signing-algorithms-supported")
        default Set<String> supportedIDTokenSigningAlgorithms() {
            return CollectionUtils.asSet("HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512", "PS256", "PS384", "PS512");
        }

        /**
         * The ten key-management algorithm names here recur in every encryption-algorithm default
         * below and equal the toString() values of
         * TokenIntrospectionResponseEncryptionAlgorithmChoice.
         */
        @Attribute(order = 170, i18nKey = "a111a")
        default Set<String> supportedIDTokenEncryptionAlgorithms() {
            return CollectionUtils.asSet("RSA-OAEP", "RSA-OAEP-256", "dir", "A128KW", "A192KW", "A256KW", "ECDH-ES", "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW");
        }

        /**
         * The six content-encryption names here recur in the other encryption-method defaults and
         * equal the toString() values of TokenIntrospectionResponseEncryptionMethodChoice.
         */
        @Attribute(order = 180, i18nKey = "a111b")
        default Set<String> supportedIDTokenEncryptionMethods() {
            return CollectionUtils.asSet("A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM");
        }

        @Attribute(order = 190, i18nKey = "a112", name = "braledex-oauth2-provider-supported-claims", resourceName = "supportedClaims")
        Optional<Set<String>> supportedClaims();

        @Attribute(order = 200, i18nKey = "a122", name = "braledex-oauth2-provider-default-scopes", resourceName = "defaultScopes")
        Optional<Set<String>> defaultScopes();

        /**
         * Marked requiredValue yet typed Optional; the default is a present 3600, matching the
         * accessTokenLifetime default.
         */
        @Attribute(order = 210, i18nKey = "a113", name = "braledex-oauth2-provider-jwt-token-lifetime", resourceName = "jwtTokenLifetime", requiredValue = true)
        default Optional<Integer> jwtTokenLifetime() {
            return Optional.of(3600);
        }

        /**
         * The default, HS256, is the first constant of TokenSigningAlgorithmChoice, and the enum
         * return type limits the value to that enum's twelve constants.
         */
        @Attribute(order = 220, i18nKey = "a113a", resourceName = "tokenSigningAlgorithm")
        default TokenSigningAlgorithmChoice tokenSigningAlgorithm() { return TokenSigningAlgorithmChoice.HS256; }

        @Attribute(order = 223, i18nKey = "a138")
        default boolean tokenCompressionEnabled() { return false; }

        @Attribute(order = 225, i18nKey = "a137")
        default boolean idTokenInfoClientAuthenticationEnabled() { return true; }

        @Attribute(order = 242)
        default boolean tokenEncryptionEnabled() {
            return false;
        }

        @Attribute(order = 250, i18nKey = "a123", name = "braledex-oauth2-provider-claims-parameter-supported", resourceName = "claimsParameterSupported")
        default boolean claimsParameterSupported() { return false; }

        @Attribute(order = 260, i18nKey = "a124", name = "braledex-oauth2-provider-hash-salt", resourceName = "hashSalt")
        default Optional<String> hashSalt() { return Optional.of("changeme"); }

        /**
         * Stored as a String rather than an enum. The allowed values are the four keys of
         * CodeVerifierEnforcedChoices, and the default "false" is one of them, with the label key
         * "codeVerifier.0.never".
         */
        @Attribute(order = 270, i18nKey = "a126", name = "braledex-oauth2-provider-code-verifier-enforced", resourceName = "codeVerifierEnforced", choiceValuesClass = CodeVerifierEnforcedChoices.class)
        default String codeVerifierEnforced() {
            return "false";
        }

        /**
         * Abstract boolean with no default, so, unlike allowDynamicRegistration, its value must
         * come from the implementation; requiredSoftwareStatementAttestedAttributes below defaults
         * to the single entry "redirect_uris".
         */
        @Attribute(order = 271, i18nKey = "a115a")
        boolean dynamicClientRegistrationSoftwareStatementRequired();

        @Attribute(order = 272, i18nKey = "a115b")
        default Set<String> requiredSoftwareStatementAttestedAttributes() {
            return CollectionUtils.asSet("redirect_uris");
        }

        @Attribute(order  = 280, i18nKey = "a115", name = "braledex-oauth2-provider-allow-open-dynamic-registration", resourceName = "allowDynamicRegistration")
        default boolean allowDynamicRegistration() { return false; }

        @Attribute(order = 290, i18nKey = "a116", resourceName = "generateRegistrationAccessTokens", name = "braledex-oauth2-provider-generate-registration-access-tokens")
        default boolean generateRegistrationAccessTokens() { return true; }

        /**
         * A map validated by MapValueValidator, whose choices come from ConfiguredAuthServices;
         * amrMappings below has the same shape but takes its choices from
         * AllConfiguredModuleInstances.
         */
        @Attribute(order  = 310, i18nKey = "a117", name = "braledex-oauth2-provider-loa-mapping", resourceName = "loaMapping", validators = { MapValueValidator.class },
                choiceValuesClass = ConfiguredAuthServices.class)
        Optional<Map<String, String>> loaMapping();

        /**
         * Typed as a List rather than a Set, so the values keep their order; ListValueValidator is
         * the validator named for it.
         */
        @Attribute(order  = 320, i18nKey = "a118", name = "braledex-oauth2-provider-default-acr", resourceName = "defaultACR", validators = { ListValueValidator.class })
        Optional<List<String>> defaultACR();

        @Attribute(order  = 330, i18nKey = "a119", name = "braledex-oauth2-provider-amr-mappings", resourceName = "amrMappings", validators = { MapValueValidator.class },
                choiceValuesClass = AllConfiguredModuleInstances.class)
        Optional<Map<String, String>> amrMappings();

        @Attribute(order = 340, i18nKey = "a120", name = "braledex-oauth2-provider-modified-attribute-name", resourceName = "modifiedTimestampAttribute")
        Optional<String> modifiedTimestampAttribute();

        @Attribute(order = 350, i18nKey = "a121", name = "braledex-oauth2-provider-created-attribute-name", resourceName = "createdTimestampAttribute")
        Optional<String> createdTimestampAttribute();

        @Attribute(order  = 360, i18nKey = "a125")
        default boolean alwaysAddClaimsToToken() { return false; }

        @Attribute(order = 370, i18nKey = "a127")
        Optional<String> verificationUrl();

        @Attribute(order = 380, i18nKey = "a128")
        Optional<String> completionUrl();

        /**
         * The device flow defaults are 300 for the code lifetime and 5 for the poll interval,
         * while the CIBA pair at orders 700 and 800 default to 600 and 2.
         */
        @Attribute(order  = 390, i18nKey = "a129")
        default int deviceCodeLifetime() {return 300;}

        @Attribute(order  = 400, i18nKey = "a130")
        default int devicePollInterval() {return 5; }

        @Attribute(order  = 410, i18nKey = "a131")
        default boolean storeOpsTokens() {
            return true;
        }

        @Attribute(order  = 420, i18nKey = "a132")
        default boolean clientsCanSkipConsent() { return false; }

        /**
         * Neither Optional nor given a default, so the implementation must supply it; its choices
         * come from ConfiguredAuthServices, as for loaMapping.
         */
        @Attribute(order = 430, choiceValuesClass = ConfiguredAuthServices.class)
        String passwordGrantAuthService();

        @Attribute(order  = 440, i18nKey = "a140")
        default boolean moduleMessageEnabledInPasswordGrant() { return false;}

        @Attribute(order = 441, i18nKey = "a142")
        default Set<String> supportedRequestParameterSigningAlgorithms() {
            return CollectionUtils.asSet("HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512", "PS256", "PS384", "PS512");
        }

        @Attribute(order = 442, i18nKey = "a143")
        default Set<String> supportedRequestParameterEncryptionAlgorithms() {
            return CollectionUtils.asSet("RSA-OAEP", "RSA-OAEP-256", "dir", "A128KW", "A192KW", "A256KW", "ECDH-ES", "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW");
        }

        @Attribute(order = 443, i18nKey = "a144")
        default Set<String> supportedRequestParameterEncryptionEnc() {
            return CollectionUtils.asSet("A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM");
        }

        @Attribute(order = 444)
        default Set<String> supportedTokenEndpointAuthenticationSigningAlgorithms() {
            return CollectionUtils.asSet("HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512", "PS256", "PS384", "PS512");
        }

        @Attribute(order = 446, i18nKey = "a146")
        Set<String> authorisedOpenIdConnectSSOClients();

        /**
         * The only attribute here with hiddenFromConfigUi set; its order of 999 sits just below
         * oidcDiscoveryEndpointEnabled at 1000, although it is declared among the 440s.
         */
        @Attribute(order = 999, hiddenFromConfigUi = true)
        Set<String> authorisedIdmDelegationClients();

        @Attribute(order = 447, i18nKey = "a147")
        default boolean enableRemoteConsent() { return false; }

        /**
         * Its choices come from RemoteConsentAgentChoiceValues, and enableRemoteConsent above
         * defaults to false.
         */
        @Attribute(order = 448, i18nKey = "a148", choiceValuesClass = RemoteConsentAgentChoiceValues.class)
        Optional<String> remoteConsentServiceId();

        @Attribute(order = 449, i18nKey = "a149")
        default Set<String> supportedRcsRequestSigningAlgorithms() {
            return CollectionUtils.asSet("HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512", "PS256", "PS384", "PS512");
        }

        @Attribute(order = 450, i18nKey = "a150")
        default Set<String> supportedRcsRequestEncryptionAlgorithms() {
            return CollectionUtils.asSet("RSA-OAEP", "RSA-OAEP-256", "dir", "A128KW", "A192KW", "A256KW", "ECDH-ES", "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW");
        }

        @Attribute(order = 451, i18nKey = "a151")
        default Set<String> supportedRcsRequestEncryptionMethods() {
            return CollectionUtils.asSet("A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM");
        }

        @Attribute(order = 452, i18nKey = "a152")
        default Set<String> supportedRcsResponseSigningAlgorithms() {
            return CollectionUtils.asSet("HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512", "PS256", "PS384", "PS512");
        }

        @Attribute(order = 453, i18nKey = "a153")
        default Set<String> supportedRcsResponseEncryptionAlgorithms() {
            return CollectionUtils.asSet("RSA-OAEP", "RSA-OAEP-256", "dir", "A128KW", "A192KW", "A256KW", "ECDH-ES", "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW");
        }

        @Attribute(order = 454, i18nKey = "a154")
        default Set<String> supportedRcsResponseEncryptionMethods() {
            return CollectionUtils.asSet("A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM");
        }

        /**
         * Declared among the 400-range attributes but ordered 55, which falls between
         * issueRefreshTokenOnRefreshedToken at 50 and customLoginUrlTemplate at 60.
         */
        @Attribute(order = 55)
        default boolean usePolicyEngineForScope() {
            return false;
        }

        @Attribute(order = 455, i18nKey = "a155")
        default String dynamicClientRegistrationScope() { return "dynamic_client_registration"; }

        /**
         * Lists seven signing algorithms: the twelve-entry list without RS384, RS512, PS256, PS384
         * and PS512.
         */
        @Attribute(order = 456, i18nKey = "a156")
        default Set<String> supportedUserInfoSigningAlgorithms() {
            return CollectionUtils.asSet("HS256", "HS384", "HS512", "RS256", "ES256", "ES384", "ES512");
        }

        @Attribute(order = 457, i18nKey = "a157")
        default Set<String> supportedUserInfoEncryptionAlgorithms() {
            return CollectionUtils.asSet("RSA-OAEP", "RSA-OAEP-256", "dir", "A128KW", "A192KW", "A256KW", "ECDH-ES", "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW");
        }

        @Attribute(order = 458, i18nKey = "a158")
        default Set<String> supportedUserInfoEncryptionEnc() {
            return CollectionUtils.asSet("A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM");
        }

        /**
         * The only default here that returns a set of enum constants rather than strings; it holds
         * all 13 constants of TokenIntrospectionResponseSigningAlgorithmChoice, which are the
         * twelve-algorithm list plus EdDSA.
         */
        @Attribute(order = 459)
        default Set<TokenIntrospectionResponseSigningAlgorithmChoice> supportedTokenIntrospectionResponseSigningAlgorithms() {
            return CollectionUtils.asSet(
                    TokenIntrospectionResponseSigningAlgorithmChoice.HS256,
                    TokenIntrospectionResponseSigningAlgorithmChoice.HS384,
                    TokenIntrospectionResponseSigningAlgorithmChoice.HS512,
                    TokenIntrospectionResponseSigningAlgorithmChoice.RS256,
                    TokenIntrospectionResponseSigningAlgorithmChoice.RS384,
                    TokenIntrospectionResponseSigningAlgorithmChoice.RS512,
                    TokenIntrospectionResponseSigningAlgorithmChoice.ES256,
                    TokenIntrospectionResponseSigningAlgorithmChoice.ES384,
                    TokenIntrospectionResponseSigningAlgorithmChoice.ES512,
                    TokenIntrospectionResponseSigningAlgorithmChoice.PS256,
                    TokenIntrospectionResponseSigningAlgorithmChoice.PS384,
                    TokenIntrospectionResponseSigningAlgorithmChoice.PS512,
                    TokenIntrospectionResponseSigningAlgorithmChoice.EdDSA
            );
        }

        /**
         * Builds its strings from each constant's overridden toString(), so ECDH_ES_A128W
         * contributes "ECDH-ES+A128KW"; calling name() would instead give the constant's Java
         * identifier.
         */
        @Attribute(order = 460)
        default Set<String> supportedTokenIntrospectionResponseEncryptionAlgorithms() {
            return CollectionUtils.asSet(
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.RSA_OAEP.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.RSA_OAEP_256.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.dir.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.A128KW.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.A192KW.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.A256KW.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.ECDH_ES.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.ECDH_ES_A128W.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.ECDH_ES_A192W.toString(),
                    TokenIntrospectionResponseEncryptionAlgorithmChoice.ECDH_ES_A256W.toString()
            );
        }

        /**
         * Follows the same pattern for content encryption, so A128CBC_HS256 yields
         * "A128CBC-HS256"; all six constants appear.
         */
        @Attribute(order = 461)
        default Set<String> supportedTokenIntrospectionResponseEncryptionEnc() {
            return CollectionUtils.asSet(
                    TokenIntrospectionResponseEncryptionMethodChoice.A128CBC_HS256.toString(),
                    TokenIntrospectionResponseEncryptionMethodChoice.A192CBC_HS384.toString(),
                    TokenIntrospectionResponseEncryptionMethodChoice.A256CBC_HS512.toString(),
                    TokenIntrospectionResponseEncryptionMethodChoice.A128GCM.toString(),
                    TokenIntrospectionResponseEncryptionMethodChoice.A192GCM.toString(),
                    TokenIntrospectionResponseEncryptionMethodChoice.A256GCM.toString()
            );
        }

        /**
         * The eleven default grant types equal the eleven keys of SupportedGrantTypesChoices,
         * which supplies their label keys; a grant type added to only one of the two lists would
         * lack either a default entry or a label.
         */
        @Attribute(order = 560, choiceValuesClass = SupportedGrantTypesChoices.class, resourceName = "grantTypes",
                i18nKey = "supportedGrantType")
        default Set<String> supportedGrantTypes() {
            return CollectionUtils.asSet(
                    "authorization_code",
                    "implicit",
                    "password",
                    "client_credentials",
                    "refresh_token",
                    "urn:ietf:params:oauth:grant-type:uma-ticket",
                    "urn:ietf:params:oauth:grant-type:device_code",
                    "urn:ietf:params:oauth:grant-type:saml2-bearer",
                    "urn:ietf:params:oauth:grant-type:jwt-bearer",
                    "urn:openid:params:grant-type:ciba",
                    "urn:ietf:params:oauth:grant-type:token-exchange");
        }

        /**
         * Optional with no default body, while tlsClientCertificateHeaderFormat below defaults to
         * URLENCODED_PEM.
         */
        @Attribute(order = 600, i18nKey = "a159")
        Optional<String> tlsClientCertificateTrustedHeader();

        @Attribute(order = 605)
        default ClientCertificateHeaderFormat tlsClientCertificateHeaderFormat() {
            return ClientCertificateHeaderFormat.URLENCODED_PEM;
        }

        /**
         * Certificate-bound tokens default to on and revocation checking defaults to off; the OCSP
         * responder URI and certificate after them default to Optional.empty().
         */
        @Attribute(order = 610, i18nKey = "a160")
        default boolean tlsCertificateBoundAccessTokensEnabled() {
            return true;
        }

        @Attribute(order = 615)
        default boolean tlsCertificateRevocationCheckingEnabled() {
            return false;
        }

        @Attribute(order = 616)
        default Optional<String> tlsOcspResponderUri() {
            return Optional.empty();
        }

        @Attribute(order = 617)
        default Optional<String> tlsOcspResponderCert() {
            return Optional.empty();
        }

        @Attribute(order = 620)
        default MacaroonTokenStore.MacaroonTokenFormat macaroonTokenFormat() {
            return MacaroonTokenStore.MacaroonTokenFormat.V2;
        }

        @Attribute(order = 630, i18nKey = "includeAllKtyAlgCombinationsInJwksUri", name = "braledex-oauth2-provider-include-all-kty-alg-combinations-in-jwks-uri",
                resourceName = "includeAllKtyAlgCombinationsInJwksUri")
        default boolean includeAllKtyAlgCombinationsInJwksUri(){
            return false;
        }

        @Attribute(order = 700, name = "braledex-oauth2-provider-ciba-auth-req-id-lifetime", i18nKey = "cibaAuthReqIdLifetime", resourceName = "cibaAuthReqIdLifetime",
                requiredValue = true)
        default int cibaAuthReqIdLifetime() { return 600; }

        @Attribute(order = 800, name = "braledex-oauth2-provider-ciba-auth-req-id-polling-interval", i18nKey = "cibaMinimumPollingInterval", resourceName =
                "cibaMinimumPollingInterval",
                requiredValue = true)
        default int cibaMinimumPollingInterval() { return 2; }

        /**
         * The default holds two algorithms, ES256 and PS256, both of which are in the twelve-entry
         * signing list.
         */
        @Attribute(order = 900, name = "braledex-oauth2-provider-ciba-supported-signing-algorithms", i18nKey = "supportedCibaSigningAlgorithms", resourceName =
                "supportedCibaSigningAlgorithms")
        default Set<String> supportedCibaSigningAlgorithms() { return CollectionUtils.asSet("ES256", "PS256"); }

        @Attribute(order = 1000, name = "braledex-oauth2-provider-oidc-discovery-endpoint-enabled", i18nKey = "oidcDiscoveryEndpointEnabled", resourceName =
                "oidcDiscoveryEndpointEnabled")
        default boolean oidcDiscoveryEndpointEnabled() {return false; }

    }

    /**
     * The constant names match the strings in supportedIDTokenSigningAlgorithms, so Enum.valueOf
     * on one of those strings yields a constant; valueOf is case sensitive, so "hs256" throws
     * IllegalArgumentException.
     */
    enum TokenSigningAlgorithmChoice {
        HS256,
        HS384,
        HS512,
        RS256,
        RS384,
        RS512,
        ES256,
        ES384,
        ES512,
        PS256,
        PS384,
        PS512
    }

    /**
     * Maps each stored value to a label key, and the digits in the labels run 3, 2, 1, 0 from
     * "true" to "false". ImmutableMap keeps this insertion order, and its builder throws from
     * build() if a key repeats.
     */
    class CodeVerifierEnforcedChoices implements ChoiceValues {

        /**
         * {@inheritDoc}
         */
        public Map<String, String> getChoiceValues() {
            return ImmutableMap.<String, String>builder()
                    .put("true", "codeVerifier.3.always")
                    .put("public", "codeVerifier.2.public")
                    .put("passwordless", "codeVerifier.1.passwordless")
                    .put("false", "codeVerifier.0.never")
                    .build();
        }
    }

    /**
     * Uses the same twelve names as TokenSigningAlgorithmChoice plus EdDSA; as a separate enum
     * type, its constants are not interchangeable with that enum's.
     */
    enum TokenIntrospectionResponseSigningAlgorithmChoice {
        HS256,
        HS384,
        HS512,
        RS256,
        RS384,
        RS512,
        ES256,
        ES384,
        ES512,
        PS256,
        PS384,
        PS512,
        EdDSA
    }

    /**
     * Constant names cannot contain '-' or '+', so each constant stores its JOSE form and exposes
     * it through toString(); name() and valueOf() still use the Java identifiers, so
     * valueOf("RSA-OAEP") throws IllegalArgumentException.
     */
    enum TokenIntrospectionResponseEncryptionAlgorithmChoice {
        RSA_OAEP("RSA-OAEP"),
        RSA_OAEP_256("RSA-OAEP-256"),
        dir("dir"),
        A128KW("A128KW"),
        A192KW("A192KW"),
        A256KW("A256KW"),
        ECDH_ES("ECDH-ES"),
        ECDH_ES_A128W("ECDH-ES+A128KW"),
        ECDH_ES_A192W("ECDH-ES+A192KW"),
        ECDH_ES_A256W("ECDH-ES+A256KW");

        /**
         * Kept apart from the identifier returned by the final Enum.name(); only toString() reads
         * this field.
         */
        private final String name;

        private TokenIntrospectionResponseEncryptionAlgorithmChoice(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Follows the same pattern as the encryption-algorithm enum, because the hyphenated method
     * names cannot be Java identifiers.
     */
    enum TokenIntrospectionResponseEncryptionMethodChoice {
        A128CBC_HS256("A128CBC-HS256"),
        A192CBC_HS384("A192CBC-HS384"),
        A256CBC_HS512("A256CBC-HS512"),
        A128GCM("A128GCM"),
        A192GCM("A192GCM"),
        A256GCM("A256GCM");

        private final String name;

        private TokenIntrospectionResponseEncryptionMethodChoice(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Keys are grant type values and values are label keys; every key also appears in the
     * supportedGrantTypes default.
     */
    class SupportedGrantTypesChoices implements ChoiceValues {
        public Map<String, String> getChoiceValues() {
            return ImmutableMap.<String, String>builder()
                    .put("authorization_code", "supportedGrantType.authCode")
                    .put("implicit", "supportedGrantType.implicit")
                    .put("password", "supportedGrantType.ownerPassword")
                    .put("client_credentials", "supportedGrantType.clientCredentials")
                    .put("refresh_token", "supportedGrantType.refreshToken")
                    .put("urn:ietf:params:oauth:grant-type:uma-ticket", "supportedGrantType.uma")
                    .put("urn:ietf:params:oauth:grant-type:device_code", "supportedGrantType.deviceCode")
                    .put("urn:ietf:params:oauth:grant-type:saml2-bearer", "supportedGrantType.saml2")
                    .put("urn:ietf:params:oauth:grant-type:jwt-bearer", "supportedGrantType.jwt")
                    .put("urn:openid:params:grant-type:ciba", "supportedGrantType.backChannel")
                    .put("urn:ietf:params:oauth:grant-type:token-exchange", "supportedGrantType.tokenExchange")
                    .build();
        }
    }
}
