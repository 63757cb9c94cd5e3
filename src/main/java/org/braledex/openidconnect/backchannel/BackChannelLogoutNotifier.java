/*
 * Sends back-channel logout notifications to the clients recorded against a session when that
 * session ends. notifySessionLogout reads the stored (client id, issuer) pairs through the
 * subscriber, resolves the realm and the user's compound identity once, and then, for each pair,
 * loads the client registration, builds a signed LogoutToken and passes it to sendLogoutRequest.
 * sendLogoutRequest posts the token as a form and returns without waiting; the error,
 * runtime-error and response callbacks each log the outcome and call auditActivity. auditActivity
 * publishes an activity event only when auditing of back-channel logout is enabled for the realm.
 */
package org.braledex.openidconnect.backchannel;

import com.iplanet.dpro.session.SessionException;
import com.sun.identity.idm.CompoundIdentityService;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.http.Client;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.audit.AMActivityAuditEventBuilder;
import org.braledex.openam.audit.AuditConstants;
import org.braledex.openam.audit.AuditEventFactory;
import org.braledex.openam.audit.AuditEventPublisher;
import org.braledex.openam.audit.context.AuditRequestContext;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.session.Session;
import org.braledex.openidconnect.OidcSidHandler;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for notifying clients of a logout event, and for retrieving the logout urls from the session to notify
 * clients of the action.
 */
public class BackChannelLogoutNotifier {
    private final Logger logger = LoggerFactory.getLogger(BackChannelLogoutNotifier.class);

    /**
     * Supplies the list of (client id, issuer) pairs that were stored in the session properties
     * when clients were given SSO.
     */
    private final BackChannelClientSubscriber backChannelClientSubscriber;
    /**
     * Shared by every request, because sendLogoutRequest wraps it in a new Client for each
     * notification.
     */
    private final Handler httpClientHandler;
    private final OpenIdConnectClientRegistrationStore clientRegistrationStore;
    private final AuditEventPublisher auditEventPublisher;
    private final AuditEventFactory auditEventFactory;
    private final CompoundIdentityService compoundIdentityService;
    private final OidcSidHandler sidHandler;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;

    /**
     * Instantiates a new Back channel logout notifier.
     *
     * @param backChannelClientSubscriber {@link BackChannelClientSubscriber}
     * @param httpClientHandler           {@link Handler}
     * @param clientRegistrationStore     {@link OpenIdConnectClientRegistrationStore}
     * @param auditEventPublisher         {@link AuditEventPublisher}
     * @param auditEventFactory           {@link AuditEventFactory}
     * @param compoundIdentityService     {@link CompoundIdentityService}
     * @param sidHandler                  {@link OidcSidHandler}
     * @param providerSettingsFactory     {@link OAuth2ProviderSettingsFactory}.
     */
    @Inject
    public BackChannelLogoutNotifier(final BackChannelClientSubscriber backChannelClientSubscriber,
                                     final Handler httpClientHandler,
                                     final OpenIdConnectClientRegistrationStore clientRegistrationStore,
                                     final AuditEventPublisher auditEventPublisher,
                                     final AuditEventFactory auditEventFactory,
                                     final CompoundIdentityService compoundIdentityService,
                                     final OidcSidHandler sidHandler,
                                     final OAuth2ProviderSettingsFactory providerSettingsFactory) {
        this.backChannelClientSubscriber = backChannelClientSubscriber;
        this.httpClientHandler = httpClientHandler;
        this.clientRegistrationStore = clientRegistrationStore;
        this.auditEventPublisher = auditEventPublisher;
        this.auditEventFactory = auditEventFactory;
        this.compoundIdentityService = compoundIdentityService;
        this.sidHandler = sidHandler;
        this.providerSettingsFactory = providerSettingsFactory;
    }

    /**
     * Notifies any clients that have been registered against a session of the session end.
     *
     * @param session The session that has ended.
     * @param cause   The event type that caused the notification.
     */
    public void notifySessionLogout(Session session, LogoutCause cause) {
        // Clients are notified in stored order. A client whose lookup or request fails is skipped,
        // and the clients later in the list are still notified.
        logger.info("Notify clients of session end for session: " + session.getID());
        // A failure while reading the session properties or resolving the realm ends the whole
        // call before any client is notified.
        try {
            // The list is empty when the session has no stored entries, and then the loop sends
            // nothing.
            final List<Pair<String, String>> logoutClients =
                    backChannelClientSubscriber.retrieveBackChannelDetailsFromSession(session);
            final String realm = session.getProperty("Organization");
            // The subject comes from the "UserId" property within the realm from "Organization".
            // It is computed once and shared by every client in the loop.
            final String sub = compoundIdentityService.getCompoundIdentity(session.getProperty("UserId"),
                    realm);
            // This can throw RealmLookupException, which is caught by the outer catch.
            final Realm realmObject = Realms.of(realm);

            for (Pair<String, String> clientDetails : logoutClients) {
                final String clientId = clientDetails.getFirst();
                // This is the issuer stored when the client subscribed, not one looked up now.
                final String issuer = clientDetails.getSecond();

                try {
                    // This can throw InvalidClientException or NotFoundException, for example when
                    // the client was removed after it subscribed. The inner catch handles these
                    // and moves on to the next client.
                    final OpenIdConnectClientRegistration clientRegistration =
                            clientRegistrationStore.get(clientId, realmObject);

                    // URL could have been removed after registering.
                    if (clientRegistration.getBackChannelLogoutUrl() != null) {

                        String oidcSid = null;
                        // sid is sent only to clients that require it. When it stays null,
                        // LogoutToken leaves the sid claim out.
                        if (clientRegistration.getBackChannelSessionIdRequired()) {
                            oidcSid = sidHandler.getOidcSid(realmObject, clientId,
                                    session.getProperty("OidcSid"));
                        }

                        // Each client derives its own sub value from the shared compound subject
                        // and the realm provider settings, so two clients can receive different
                        // sub values.
                        final String subValue = clientRegistration.getSubValue(sub,
                                providerSettingsFactory.getRealmProviderSettings(realmObject));
                        // Constructing the token signs the JWT straight away, so a signing failure
                        // surfaces here as ServerException.
                        final LogoutToken logoutToken =
                                new LogoutToken(issuer, subValue, oidcSid, clientRegistration, cause);

                        // The request is asynchronous. Errors that happen later go to the
                        // callbacks in sendLogoutRequest and never reach the catch below.
                        sendLogoutRequest(clientRegistration, logoutToken, session, realm);
                    } else {
                        logger.warn("Client with client_id {} has been registered as needing notification on logout but " +
                                "has no back-channel logout URL currently registered.", clientId);
                    }
                } catch (URISyntaxException | InvalidClientException | NotFoundException | ServerException e) {
                    // One failing client is logged and skipped, so the clients after it are still
                    // notified.
                    logger.error("Error sending back-channel logout request to client {}:", clientId, e);
                }
            }
        } catch (SessionException | RealmLookupException e) {
            // Logged once for the whole session, because no client was processed.
            logger.error("Error sending back-channel logout request:", e);
        }
    }

    /**
     * Builds a POST to the client's back-channel logout URL whose form body carries the serialized
     * token. The caller has already checked that the URL is non-null.
     */
    private void sendLogoutRequest(OpenIdConnectClientRegistration clientRegistration,
                                   LogoutToken logoutToken,
                                   Session session,
                                   String realm)
            throws URISyntaxException, SessionException, ServerException {
        final URL url = clientRegistration.getBackChannelLogoutUrl();
        // toURI throws URISyntaxException if the URL is not a valid URI. The caller catches it as
        // a per-client failure.
        final Request request = new Request().setMethod("POST").setUri(url.toURI());
        Form form = getBody(logoutToken);
        request.getEntity().setForm(form);

        // A new Client is created for each call over the shared handler.
        Client client = new Client(httpClientHandler);

        // The session tracking id is read before sending, so every callback audits with the value
        // captured here.
        final String sessionTrackingId = session.getProperty("AMCtxId");

        // Each of the three callbacks logs and audits. The audit userId is the universal id of the
        // client's identity, and the token's aud serves as the client id in the log messages.
        client.send(request)
                .thenOnException(error -> {
                    logger.error("Exception occurred when invoking back-channel logout for client {} with " +
                            "logout_token {}", logoutToken.getAud(), logoutToken.getAuditTrackingId(), error);
                    auditActivity(clientRegistration.getIdentity().getUniversalId(), logoutToken,
                            sessionTrackingId, realm,
                            String.format("Sent logout request to %s, but an error occurred %s.", url,
                                    error.getMessage()));
                }).thenOnRuntimeException(error -> {
                    logger.error("RuntimeException occurred when invoking back-channel logout for client {} with " +
                            "logout_token {}", logoutToken.getAud(), logoutToken.getAuditTrackingId(), error);
                    auditActivity(clientRegistration.getIdentity().getUniversalId(), logoutToken,
                            sessionTrackingId, realm,
                            String.format("Sent logout request to %s, but an error occurred %s.", url,
                                    error.getMessage()));
                }).thenOnResult(result -> {
                    // Only an exact 200 is logged as success. Any other code, such as 204, is
                    // logged as a warning.
                    if (HttpURLConnection.HTTP_OK == (result.getStatus().getCode())) {
                        logger.debug("Successfully invoked back-channel logout for client {} with logout_token {}",
                                logoutToken.getAud(), logoutToken.getAuditTrackingId());
                    } else {
                        logger.warn("Client {} unable to perform back-channel logout for logout_token {}, " +
                                        "responded with HTTP code {}",
                                logoutToken.getAud(), logoutToken.getAuditTrackingId(),
                                result.getStatus().getCode());
                    }
                    // The audit runs for every HTTP status, and the operation text records the
                    // code that the client returned.
                    auditActivity(clientRegistration.getIdentity().getUniversalId(), logoutToken,
                            sessionTrackingId, realm,
                            String.format("Sent logout request to %s, which responded with HTTP code %d.", url,
                                    result.getStatus().getCode()));
                });
    }

    /**
     * The body has a single field, logout_token, whose value is the compact JWT returned by
     * getTokenId.
     */
    private Form getBody(LogoutToken logoutToken) {
        Form form = new Form();
        form.fromFormString("logout_token=" + logoutToken.getTokenId());
        return form;
    }

    /**
     * The clientId parameter becomes the event's userId. Callers pass the client identity's
     * universal id here.
     */
    private void auditActivity(String clientId, LogoutToken token, String sessionTrackingId, String realm,
                               String operation) {
        if (auditEventPublisher.isAuditing(realm,
                "activity",
                AuditConstants.EventName.AM_BACK_CHANNEL_LOGOUT)) {
            // The token's tracking id is added to the current audit request context before the
            // event is built.
            AuditRequestContext.getAuditRequestContext().addTrackingId(token.getAuditTrackingId());
            AMActivityAuditEventBuilder builder = auditEventFactory.activityEvent(realm)
                    .eventName(AuditConstants.EventName.AM_BACK_CHANNEL_LOGOUT)
                    .component(AuditConstants.Component.OAUTH)
                    .trackingIds(Set.of(token.getAuditTrackingId(), sessionTrackingId))
                    .objectId(token.getAuditTrackingId())
                    .userId(clientId)
                    .operation(operation);
            // Publishes the event under the "activity" topic, the same topic checked by isAuditing
            // above.
            auditEventPublisher.tryPublish("activity", builder.toEvent());
        }
    }
}
