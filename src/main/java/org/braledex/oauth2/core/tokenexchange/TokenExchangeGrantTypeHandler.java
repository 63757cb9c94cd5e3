package org.braledex.oauth2.core.tokenexchange;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.audit.events.AuthenticationAuditEventBuilder;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessTokenWrapper;
import org.braledex.oauth2.core.ClientAuthenticator;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.GrantType;
import org.braledex.oauth2.core.GrantTypeHandler;
import org.braledex.oauth2.core.GrantTypeValidator;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.BadRequestException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenExchangerException;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenValidatorException;
import org.braledex.oauth2.core.tokenexchange.mayact.MayActVerifier;
import org.braledex.openam.audit.AMAuthenticationAuditEventBuilder;
import org.braledex.openam.audit.AuditConstants;
import org.braledex.openam.audit.AuditEventFactory;
import org.braledex.openam.audit.AuditEventPublisher;
import org.braledex.openam.audit.model.AuthenticationAuditEntry;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the exchange of one token for another.
 * This will pass the token to be exchanged to its validator, and then
 * send it through to the token exchanger, returning the output of the exchanger.
 * Validators and exchangers are looked up from the provider settings.
 *
 */
public class TokenExchangeGrantTypeHandler extends GrantTypeHandler  {

    private final TokenExchangeScopeHelper tokenExchangeScopeHelper;
    private final AuditEventPublisher auditEventPublisher;
    private final AuditEventFactory auditEventFactory;
    private final MayActVerifier mayActVerifier;
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenExchangeGrantTypeHandler.class);

    /**
     * Constructs an instance of TokenExchangeGrantTypeHandler.
     * @param providerSettingsFactory An instance of the OAuth2ProviderSettingsFactory.
     * @param clientAuthenticator An instance of the ClientAuthenticator.
     * @param urisFactory An instance of the urisFactory.
     * @param grantTypeValidator An {@link GrantTypeValidator}
     * @param auditEventPublisher An instance of the auditEventPublisher.
     * @param auditEventFactory An instance of the auditEventFactory.
     * @param mayActVerifier An instance of the MayActVerifier.
     * @param tokenExchangeScopeHelper an instance of the TokenExchangeScopeHelper.
     */
    @Inject
    public TokenExchangeGrantTypeHandler(OAuth2ProviderSettingsFactory providerSettingsFactory,
            ClientAuthenticator clientAuthenticator,
            OAuth2UrisFactory urisFactory,
            GrantTypeValidator grantTypeValidator,
            AuditEventPublisher auditEventPublisher,
            AuditEventFactory auditEventFactory,
            MayActVerifier mayActVerifier,
            TokenExchangeScopeHelper tokenExchangeScopeHelper) {
        super(providerSettingsFactory, urisFactory, clientAuthenticator,
                GrantType.TOKEN_EXCHANGE, grantTypeValidator);
        this.auditEventPublisher = auditEventPublisher;
        this.auditEventFactory = auditEventFactory;
        this.mayActVerifier = mayActVerifier;
        this.tokenExchangeScopeHelper = tokenExchangeScopeHelper;
    }

    /*
     * Validates the subject token and the optional actor token, checks the may_act claim
     * for impersonation or delegation, and returns the token produced by the exchanger.
     * Any OAuth2 error raised during the exchange is reported as an invalid request.
     */
    @Override
    protected AccessTokenWrapper handle(OAuth2Request request, ClientRegistration client,
            OAuth2ProviderSettings providerSettings) throws OAuth2Exception {
        // Starts as FAILED and turns SUCCESSFUL only after the exchanger returns, so the audit
        // event in the finally block reports failure for any exception.
        AuthenticationAuditEventBuilder.Status status = AuthenticationAuditEventBuilder.Status.FAILED;
        final String subjectTokenType = request.getParameter("subject_token_type");
        // Checked before the try, so a missing type gives this message rather than the generic
        // "Invalid token exchange."
        if (subjectTokenType == null) {
            throw new InvalidRequestException("Subject token type is required.");
        }
        // With no requested_token_type the subject type is reused, so a subject type "a" looks up
        // the exchanger under "a=>a".
        String requestedTokenType = request.getParameter("requested_token_type") != null ?
                request.getParameter("requested_token_type") : subjectTokenType;
        // Every OAuth2Exception raised inside is replaced by one generic InvalidRequestException.
        // This covers the lookups, validation, scopes, may_act checks and exchangers, so the
        // detail only reaches the log.
        try {
            // get the validators, exchanger, and tokens needed to run the logic.
            final TokenExchanger<ExchangeableToken> tokenExchanger = getTokenExchangerFor(providerSettings,
                    subjectTokenType, requestedTokenType);
            final TokenValidator<ExchangeableToken> subjectTokenValidator =
                    getTokenValidatorFor(providerSettings, subjectTokenType);
            TokenExchangeActor actor = null;
            // Whether an actor token is present decides between delegation and impersonation
            // below.
            String actorTokenParam = (String) request.getParameter("actor_token");
            if (actorTokenParam != null) {
                // A null actor_token_type reaches getTokenValidatorFor, which rejects it unless
                // the validator map holds a null key.
                final TokenValidator<ExchangeableToken> actorTokenValidator =
                        getTokenValidatorFor(providerSettings, (String) request.getParameter("actor_token_type"));
                // The actor is validated before the subject because validateSubject takes the
                // actor as an argument.
                actor = actorTokenValidator.validateActor(request, actorTokenParam, client);
            }
            String subjectTokenParam = (String) request.getParameter("subject_token");
            // The exchanger and validator lookups and actor validation already ran, so a missing
            // subject token is only detected here.
            if (subjectTokenParam == null) {
                throw new InvalidRequestException("Subject token required.");
            }
            TokenExchangeSubject<ExchangeableToken> subject = subjectTokenValidator.validateSubject(
                    request, subjectTokenParam, client, providerSettings, actor);
            // what scopes are to be used.
            Set<String> scopeSet = tokenExchangeScopeHelper.getValidatedScopes(request, client,
                    providerSettings, subject.getTokenSub(), actor);
            TokenExchangeToken newToken;
            // The inner try starts only once a subject exists, so failures before this point
            // publish no audit event.
            try {
                if (actorTokenParam == null) {
                    // impersonation, so check that the source token contains a may_act
                    // for the client.
                    mayActVerifier.verifyImpersonationMayAct(subject.token().getMayAct(), client);
                    newToken = tokenExchanger.impersonationExchange(request, client, subject, providerSettings,
                            scopeSet);
                } else {
                    // delegation, so check that the source token contains a may_act that includes
                    // the actor's subject AND the client.
                    mayActVerifier.verifyDelegationMayAct(subject.token().getMayAct(), actor.getTokenSub(), client);
                    // Builds the new act chain; it must follow the delegation may_act check so an
                    // unverified actor is never written into it.
                    JsonValue newAct = getDelegatedAct(subject, actor);
                    newToken = tokenExchanger.delegationExchange(request, client, subject, newAct, providerSettings,
                            scopeSet);
                }
                status = AuthenticationAuditEventBuilder.Status.SUCCESSFUL;
                return new AccessTokenWrapper(newToken, newToken.toMap());
            } finally {
                publishAuditLogging(request, client, status, subject, actor);
            }
        } catch (OAuth2Exception e) {
            LOGGER.error("Invalid token exchange.", e);
            // The cause is not attached; the original error is only visible in the log entry
            // above.
            throw new InvalidRequestException("Invalid token exchange.");
        }
    }

    /**
     * Publishes one authentication audit event with the client id as principal. tryPublish is
     * used, so audit problems do not change the exchange result.
     */
    private void publishAuditLogging(OAuth2Request request, ClientRegistration client,
            AuthenticationAuditEventBuilder.Status status,
            TokenExchangeSubject<ExchangeableToken> subject, TokenExchangeActor actor) {
        AMAuthenticationAuditEventBuilder auditEvent = auditEventFactory.authenticationEvent(
                request.getRealm().asPath())
                .component(AuditConstants.Component.OAUTH)
                .eventName(AuditConstants.EventName.AM_OAUTH_TOKEN_EXCHANGE)
                .result(status);
        auditEvent.entry(getAuditEntryDetail(subject, actor));
        auditEvent.principal(client.getClientId());
        auditEventPublisher.tryPublish("authentication", auditEvent.toEvent());
    }

    /**
     * The actor tracking id is added only for delegation; impersonation events carry the subject
     * id alone.
     */
    private AuthenticationAuditEntry getAuditEntryDetail(TokenExchangeSubject<ExchangeableToken> subject,
            TokenExchangeActor actor) {
        AuthenticationAuditEntry auditEntry = new AuthenticationAuditEntry();
        auditEntry.addInfo(AuditConstants.EntriesInfoFieldKey.SUBJECT_AUDIT_TRACKING_ID,
                subject.getAuditId());
        if (actor != null) {
            auditEntry.addInfo(AuditConstants.EntriesInfoFieldKey.ACTOR_AUDIT_TRACKING_ID,
                    actor.getAuditId());
        }
        return auditEntry;
    }

    /*
     * The name of the map for validators is not given in this class, but in the OAuth2ProviderSettings
     * interface and the implementation classes.
     */
    private TokenValidator<ExchangeableToken> getTokenValidatorFor(OAuth2ProviderSettings provider,
            String tokenType) throws InvalidRequestException {
        // tokenType is null if not supplied, and thus an invalid request.
        try {
            Map<String, TokenValidator<ExchangeableToken>> allowedTokenValidators =
                    provider.getAllowedTokenValidators();
            // A null token type (parameter absent) fails here with InvalidRequestException unless
            // the map holds a null key.
            if (!allowedTokenValidators.containsKey(tokenType)) {
                throw new InvalidRequestException("No token validator found for token type: " + tokenType);
            }
            return allowedTokenValidators.get(tokenType);
        } catch (ServerException | UnsupportedTokenValidatorException e) {
            LOGGER.error("Error getting token validator for token type: " + tokenType, e);
            throw new InvalidRequestException("Unable to validate token type.");
        }
    }

    private TokenExchanger<ExchangeableToken> getTokenExchangerFor(OAuth2ProviderSettings provider,
            String subjectTokenType, String requestedTokenType)
            throws BadRequestException, ServerException, UnsupportedTokenExchangerException {
        // A null requested type falls back to the provider's default exchanger, or fails if none
        // is configured.
        if (requestedTokenType == null) { // use the default if not found.
            return provider.defaultTokenExchanger()
                    .orElseThrow(() -> new UnsupportedTokenExchangerException("Invalid token exchange."));
        }
        try {
            // Exchangers are keyed as subject type, "=>", requested type; for example "a=>b".
            TokenExchanger tokenExchanger = provider.getAllowedTokenExchangers()
                    .get(subjectTokenType + "=>" + requestedTokenType);
            if (tokenExchanger == null) {
                throw new BadRequestException("Invalid token exchange.");
            }
            return tokenExchanger;
        } catch (ServerException | UnsupportedTokenExchangerException e) {
            LOGGER.error("Error getting token exchanger for token type : " + requestedTokenType, e);
            throw new BadRequestException("Unable to exchange token for type.");
        }
    }

    /**
     * Creates the 'act' claim for a new token, given the source subject
     * and the actor.
     *
     * @param subject The subject.
     * @param actor The actor.
     * @return The resulting 'act' claim.
     */
    private JsonValue getDelegatedAct(TokenExchangeSubject<? extends ExchangeableToken> subject,
            TokenExchangeActor actor) {
        // getAct must not return Java null, since isNull is called on it. Example: actor sub
        // "svc-b" and existing act {"sub":"svc-a"} give {"sub":"svc-b","act":{"sub":"svc-a"}}.
        // With no existing act the result is just {"sub":"svc-b"}.
        JsonValue act = subject.token().getAct();
        return JsonValue.json(act.isNull() ?
                JsonValue.object(JsonValue.field("sub", actor.getTokenSub())) :
                JsonValue.object(JsonValue.field("sub", actor.getTokenSub()),
                       JsonValue.field("act", act)));
    }
}
