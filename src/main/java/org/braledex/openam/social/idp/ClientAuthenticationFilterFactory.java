/*
 * Builds the HTTP Filter that adds client authentication to outgoing requests to a social identity
 * provider, choosing the scheme from config.clientAuthenticationMethod(). The private key JWT
 * filters take signing keys from the realm's secrets; the encrypted variant also adds a secrets
 * provider built from the configured JWKS URI and parses the encryption algorithm and method
 * names. The client secret methods wrap the configured secret as a constant reference and fail at
 * creation if none is set, while the TLS methods only add client_id to the form body.
 */
package org.braledex.openam.social.idp;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javax.inject.Inject;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.oauth2.ClientSecretPostAuthenticationFilter;
import org.braledex.http.oauth2.EncryptedPrivateKeyJwtClientAuthenticationFilter;
import org.braledex.http.oauth2.PrivateKeyJwtClientAuthenticationFilter;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.oauth.OAuthConfigException;
import org.braledex.oauth.OAuthException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Creates {@link Filter}s to authenticate the client based on its configuration.
 */
public class ClientAuthenticationFilterFactory {

    /**
     * Source of per-realm secrets for the JWT signing keys.
     */
    private final Secrets secrets;
    /**
     * Turns a client configuration into a SecretsProvider for its JWKS endpoint, or an empty
     * Optional when that cannot be done.
     */
    private final SocialIdpJwksSecretsProvider jwksSecretsProvider;

    /**
     * Package-private constructor, used through injection.
     */
    @Inject
    ClientAuthenticationFilterFactory(final Secrets secrets,
            final SocialIdpJwksSecretsProvider jwksSecretsProvider) {
        this.secrets = secrets;
        this.jwksSecretsProvider = jwksSecretsProvider;
    }

    /**
     * Creates a {@link Filter} that will authenticate the client. Depending on the client configuration, the resulting
     * filter may add either an {@code Authorization} header, a {@code client_assertion} and a
     * {@code client_assertion_type}, a {@code client_secret} parameter or a {@code client_id} parameter.
     *
     * @param realm The realm.
     * @param config The client configuration.
     * @return the client authentication filter.
     * @throws OAuthException if the filter has an incorrect configuration.
     */
    Filter create(final Realm realm, final OAuth2ClientConfig config) throws OAuthException {
        final ClientAuthenticationMethod authenticationMethod = config.clientAuthenticationMethod();
        // A null authentication method makes this switch throw NullPointerException before any
        // case runs.
        switch (authenticationMethod) {
        case PRIVATE_KEY_JWT:
            return createPrivateKeyJwtFilter(realm, config);
        case ENCRYPTED_PRIVATE_KEY_JWT:
            return createEncryptedPrivateKeyJwtFilter(realm, config);
        case CLIENT_SECRET_POST:
            // The secret is checked here, when the filter is built, so a missing secret fails
            // creation rather than each request.
            return new ClientSecretPostAuthenticationFilter(config.clientId(), getSecret(config));
        // Both TLS methods share one filter that only adds client_id to the form; no secret or
        // assertion is sent.
        case TLS_CLIENT_AUTH:
        case SELF_SIGNED_TLS_CLIENT_AUTH:
            return (context, request, handler) -> addClientId(context, request, handler, config);
        // CLIENT_SECRET_BASIC and any unlisted value fall through to HTTP Basic authentication
        // with client id and secret.
        case CLIENT_SECRET_BASIC:
        default:
            return Filters.newHttpBasicAuthenticationFilter(config.clientId(), getSecret(config));
        }
    }

    private SecretReference<GenericSecret> getSecret(final OAuth2ClientConfig config) throws OAuthConfigException {
        // Only null is rejected; an empty secret string passes this check.
        if (config.clientSecret() == null) {
            throw new OAuthConfigException("Client secret not configured");
        }
        return SecretReference.constant(GenericSecret.password(config.clientSecret()));
    }

    private Filter createPrivateKeyJwtFilter(final Realm realm, final OAuth2ClientConfig config) {
        // The configured expiry is read as seconds, so a value of 60 gives a one-minute JWT
        // lifetime.
        final Duration jwtExpiration = Duration.of(config.privateKeyJwtExpTime(), ChronoUnit.SECONDS);
        final JwsAlgorithm signingAlgorithm = config.jwtSigningAlgorithm();

        final SecretsProviderFacade realmSecrets = secrets.getRealmSecrets(realm);

        return PrivateKeyJwtClientAuthenticationFilter.privateKeyJwtClientAuthenticationFilter()
                .withClientId(config.clientId())
                .withTokenEndpoint(URI.create(config.tokenEndpoint()))
                .withSecretsProvider(realmSecrets)
                .withSigningPurpose(OAuth2Constants.ClientPurpose.AM_AS_RELYING_PARTY_JWT_AUTHENTICITY_SIGNING)
                .withSigningAlgorithm(signingAlgorithm)
                .withPrivateKeyJwtExpiryTime(jwtExpiration)
                .withClock(Time.getClock())
                .build();
    }

    private Filter createEncryptedPrivateKeyJwtFilter(final Realm realm, final OAuth2ClientConfig config)
            throws OAuthException {
        final Duration jwtExpiration = Duration.of(config.privateKeyJwtExpTime(), ChronoUnit.SECONDS);
        final JwsAlgorithm signingAlgorithm = config.jwtSigningAlgorithm();
        final String encryptionAlgorithm = config.jwtEncryptionAlgorithm();
        final String encryptionMethod = config.jwtEncryptionMethod();

        final SecretsProviderFacade realmSecrets = secrets.getRealmSecrets(realm);
        // An empty Optional from the JWKS provider aborts creation with an OAuthException naming
        // the JWKS endpoint.
        final SecretsProvider jwksSecrets = jwksSecretsProvider.getSecretProvider(config)
                .orElseThrow(() -> new OAuthException(String.format("Failed to create JWKS secret Provider for "
                        + "endpoint %s", config.jwksUriEndpoint())));


        // Unlike the plain private key JWT filter, this one also needs an encryption purpose,
        // algorithm and method.
        return EncryptedPrivateKeyJwtClientAuthenticationFilter.encryptedPrivateKeyJwtClientAuthenticationFilter()
                .withClientId(config.clientId())
                .withTokenEndpoint(URI.create(config.tokenEndpoint()))
                .withSecretsProvider(SecretsProviderFacade.singleton(realmSecrets, jwksSecrets))
                .withSigningPurpose(OAuth2Constants.ClientPurpose.AM_AS_RELYING_PARTY_JWT_AUTHENTICITY_SIGNING)
                .withSigningAlgorithm(signingAlgorithm)
                .withEncryptionAlgorithm(JweAlgorithm.parseAlgorithm(encryptionAlgorithm))
                .withEncryptionPurpose(OAuth2Constants.ClientPurpose.AM_RELYING_PARTY_JWT_ENCRYPTION)
                .withEncryptionMethod(EncryptionMethod.parseMethod(encryptionMethod))
                .withPrivateKeyJwtExpiryTime(jwtExpiration)
                .withClock(Time.getClock())
                .build();
    }

    /**
     * Reads the request form asynchronously, appends client_id, writes the form back and then
     * hands the request on to the next handler.
     */
    private Promise<Response, NeverThrowsException> addClientId(final Context context,
            final Request request,
            final Handler handler,
            final OAuth2ClientConfig config) {
        // Fails immediately on a null request instead of later inside the async chain.
        Reject.ifNull(request);

        return request.getEntity().getFormAsync()
                .thenAsync((Form form) -> {
                    form.add("client_id", config.clientId());
                    // The updated form must be set back on the entity, otherwise the request body
                    // would still lack client_id.
                    request.getEntity().setForm(form);
                    return handler.handle(context, request);
                },
                (IOException e) -> {
                    // A form read failure answers with a 500 response and the next handler is
                    // never called.
                    return Response.newResponsePromise(Responses.newInternalServerError(e));
                });
    }
}
