// Stand-in for the maker's HTTP library: OAuth2 private_key_jwt client authentication (RFC 7523), the JWT
// signed with nimbus-jose-jwt.
package org.braledex.http.oauth2;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.time.Clock;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Adds a client assertion JWT, signed with the client's active signing key, to the form of each request. */
public class PrivateKeyJwtClientAuthenticationFilter implements Filter {

    /** The settings of the filter. */
    protected final Builder settings;

    PrivateKeyJwtClientAuthenticationFilter(Builder settings) {
        this.settings = settings;
    }

    /** Returns a builder of the filter. */
    public static Builder privateKeyJwtClientAuthenticationFilter() {
        return new Builder();
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return request.getEntity().getFormAsync().thenAsync((Form form) -> {
            try {
                form.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                form.add("client_assertion", assertion(signedAssertion()));
            } catch (Exception e) {
                return Response.newResponsePromise(Responses.newInternalServerError(e));
            }
            request.getEntity().setForm(form);
            return next.handle(context, request);
        }, (IOException e) -> Response.newResponsePromise(Responses.newInternalServerError(e)));
    }

    /** Returns the assertion sent for the signed JWT. */
    String assertion(SignedJWT signedJwt) throws Exception {
        return signedJwt.serialize();
    }

    private SignedJWT signedAssertion() throws Exception {
        SigningKey key = settings.secretsProvider.getActiveSecret(settings.signingPurpose).getOrThrowIfInterrupted();
        Date now = Date.from(settings.clock.instant());
        SignedJWT jwt = new SignedJWT(
                new JWSHeader.Builder(JWSAlgorithm.parse(settings.signingAlgorithm.getJwaAlgorithmName()))
                        .keyID(key.getStableId()).build(),
                new JWTClaimsSet.Builder().issuer(settings.clientId).subject(settings.clientId)
                        .audience(settings.tokenEndpoint.toString()).jwtID(UUID.randomUUID().toString())
                        .issueTime(now).expirationTime(Date.from(now.toInstant().plus(settings.expiryTime))).build());
        PrivateKey privateKey = (PrivateKey) key.export(KeyFormatRaw.INSTANCE);
        jwt.sign(privateKey instanceof ECPrivateKey ? new ECDSASigner((ECPrivateKey) privateKey)
                : new RSASSASigner(privateKey));
        return jwt;
    }

    /** Collects the settings of a private-key JWT filter; with an encryption algorithm it builds the encrypted one. */
    public static final class Builder {

        String clientId;
        URI tokenEndpoint;
        SecretsProviderFacade secretsProvider;
        Purpose<SigningKey> signingPurpose;
        JwsAlgorithm signingAlgorithm;
        Duration expiryTime;
        Clock clock = Clock.systemUTC();
        JweAlgorithm encryptionAlgorithm;
        Purpose<?> encryptionPurpose;
        EncryptionMethod encryptionMethod;

        /** Sets the client id: the JWT's issuer and subject. */
        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /** Sets the token endpoint: the JWT's audience. */
        public Builder withTokenEndpoint(URI tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        /** Sets where the keys come from. */
        public Builder withSecretsProvider(SecretsProviderFacade secretsProvider) {
            this.secretsProvider = secretsProvider;
            return this;
        }

        /** Sets the purpose of the signing key. */
        public Builder withSigningPurpose(Purpose<SigningKey> signingPurpose) {
            this.signingPurpose = signingPurpose;
            return this;
        }

        /** Sets the signing algorithm. */
        public Builder withSigningAlgorithm(JwsAlgorithm signingAlgorithm) {
            this.signingAlgorithm = signingAlgorithm;
            return this;
        }

        /** Sets how long the JWT is valid. */
        public Builder withPrivateKeyJwtExpiryTime(Duration expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        /** Sets the clock of the JWT's times. */
        public Builder withClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /** Sets the key-encryption algorithm. */
        public Builder withEncryptionAlgorithm(JweAlgorithm encryptionAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            return this;
        }

        /** Sets the purpose of the provider's encryption key. */
        public Builder withEncryptionPurpose(Purpose<?> encryptionPurpose) {
            this.encryptionPurpose = encryptionPurpose;
            return this;
        }

        /** Sets the content-encryption method. */
        public Builder withEncryptionMethod(EncryptionMethod encryptionMethod) {
            this.encryptionMethod = encryptionMethod;
            return this;
        }

        /** Builds the filter. */
        public Filter build() {
            return encryptionAlgorithm == null ? new PrivateKeyJwtClientAuthenticationFilter(this)
                    : new EncryptedPrivateKeyJwtClientAuthenticationFilter(this);
        }
    }
}
