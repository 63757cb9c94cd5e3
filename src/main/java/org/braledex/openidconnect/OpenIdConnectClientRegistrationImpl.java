/*
 * Reads an OpenID Connect client's settings from prefixed attributes of its agent identity, and
 * uses them to compute subjects and token lifetimes and to sign, encrypt and verify JWTs.
 * Single-valued settings come from value and valueOr, and multi-valued ones from values. Every
 * lifetime goes through lifetime, which falls back to a realm value and converts seconds to
 * milliseconds. For keys, HMAC uses the client's password as the secret. Other ID token signing
 * uses the realm's secrets for the algorithm's type. Encryption and request-object checks use
 * base64 X.509 public keys held in attributes.
 */
package org.braledex.openidconnect;

import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2ProviderConfig;
import org.braledex.openam.oauth2.Utils;
import org.braledex.openam.secrets.Secrets;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;

/**
 * A client's registration, read from the attributes of its agent identity. Lifetimes are set in seconds;
 * an unset or zero lifetime is the realm's.
 */
public class OpenIdConnectClientRegistrationImpl implements OpenIdConnectClientRegistration {

    /**
     * Every setting's attribute name is this prefix plus a short name. For example, subjectType is
     * read from "com.braledex.openam.oauth2provider.subjectType".
     */
    private static final String PREFIX = "com.braledex.openam.oauth2provider.";

    private final AMIdentity identity;
    private final Realm realm;
    private final Secrets secrets;
    private final OAuth2ProviderConfig providerConfig;

    OpenIdConnectClientRegistrationImpl(AMIdentity identity, Realm realm, Secrets secrets,
            OAuth2ProviderConfig providerConfig) {
        this.identity = identity;
        this.realm = realm;
        this.secrets = secrets;
        this.providerConfig = providerConfig;
    }

    @Override
    public String getClientId() {
        // The client id is the agent identity's name.
        return identity.getName();
    }

    @Override
    public Set<String> getDefaultScopes() {
        return values("defaultScopes");
    }

    @Override
    public int getTokenExchangeAuthLevel() {
        String level = value("tokenExchangeAuthLevel");
        // An unset level is 0, and a non-numeric value throws NumberFormatException.
        return level == null ? 0 : Integer.parseInt(level);
    }

    @Override
    public AMIdentity getIdentity() {
        return identity;
    }

    @Override
    public String getIDTokenSignedResponseAlgorithm() {
        return valueOr("idTokenSignedResponseAlg", "RS256");
    }

    @Override
    public String getSubValue(String id, OAuth2ProviderSettings providerSettings) throws ServerException {
        // Any subjectType other than exactly "pairwise", including an unset one, returns the
        // user's id unchanged.
        if (!"pairwise".equals(value("subjectType"))) {
            return id;
        }
        // The pairwise subject is the base64url SHA-256 of "sector|id", where the sector is
        // sectorIdentifierUri or, when that is unset, the client id. For example, client "app" and
        // user "demo" hash "app|demo". The 32-byte digest gives 43 characters without padding, and
        // a user gets a different subject in each sector.
        String sector = value("sectorIdentifierUri");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ((sector == null ? getClientId() : sector) + "|" + id).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new ServerException("Unable to compute the pairwise subject", e);
        }
    }

    @Override
    public long getJwtTokenLifeTime(OAuth2ProviderSettings providerSettings) {
        // The realm default here comes from the provider config's realm singleton, not from
        // providerSettings. If the realm has no value, 0 is used, so an unset client value gives a
        // lifetime of 0 ms.
        return lifetime("jwtTokenLifetime", providerConfig.realmSingleton(realm)
                .flatMap(OAuth2ProviderConfig.Realm::jwtTokenLifetime).orElse(0));
    }

    @Override
    public long getAuthorizationCodeLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException {
        return lifetime("authorizationCodeLifetime", providerSettings.getAuthorizationCodeLifetime());
    }

    @Override
    public long getAccessTokenLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException {
        // The client's own value, in seconds, wins unless it is unset or zero.
        return lifetime("accessTokenLifetime", providerSettings.getAccessTokenLifetime());
    }

    @Override
    public long getRefreshTokenLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException {
        return lifetime("refreshTokenLifetime", providerSettings.getRefreshTokenLifetime());
    }

    /**
     * Signs with the client's secret for HMAC algorithms, else with the realm's signing key for the algorithm's
     * type (secret purpose "am.services.oauth2.oidc.signing.RSA" or ".ECDSA"); encrypts to the client's public
     * key when "idTokenEncryptionEnabled" is "true".
     */
    @Override
    public Jwt createIDTokenJwt(JwtClaimsSet claims) throws ServerException {
        JwsAlgorithm algorithm = JwsAlgorithm.parseAlgorithm(getIDTokenSignedResponseAlgorithm());
        // The signing key depends on the algorithm: the client secret for HMAC, otherwise the
        // realm's signing key for the algorithm's type.
        SignedJwtBuilderImpl jwt = new JwtBuilderFactory()
                .jws(new SigningManager().newSigningHandler(idTokenKey(algorithm, false)))
                .headers().alg(algorithm).done().claims(claims);
        // Boolean.parseBoolean accepts only "true" in any case; an unset or other value returns a
        // JWT that is signed but not encrypted.
        if (!Boolean.parseBoolean(value("idTokenEncryptionEnabled"))) {
            return jwt.asJwt();
        }
        // The signed JWT is nested inside a JWE with cty "JWT" and encrypted to the client's RSA
        // key. The algorithm defaults to RSA-OAEP-256 and the method to A128CBC-HS256 when unset.
        // A missing or unparsable key raises ServerException from publicKey.
        return jwt.encrypt(publicKey("RSA", "idTokenEncryptionPublicKey")).headers()
                .alg(JweAlgorithm.parseAlgorithm(valueOr("idTokenEncryptionAlgorithm", "RSA-OAEP-256")))
                .enc(EncryptionMethod.parseMethod(valueOr("idTokenEncryptionMethod", "A128CBC-HS256")))
                .cty("JWT").done().asJwt();
    }

    @Override
    public boolean verifyIdTokenSignature(SignedJwt jwt) throws ServerException {
        JwsAlgorithm algorithm = jwt.getHeader().getAlgorithm();
        // A token with alg none returns false before any key is looked up. Otherwise the signature
        // is checked against the same key source createIDTokenJwt signs with, using its public
        // half.
        return algorithm.getAlgorithmType() != JwsAlgorithmType.NONE
                && jwt.verify(new SigningManager().newVerificationHandler(idTokenKey(algorithm, true)));
    }

    private Key idTokenKey(JwsAlgorithm algorithm, boolean verification) throws ServerException {
        if (algorithm.getAlgorithmType() == JwsAlgorithmType.HMAC) {
            // HMAC uses the client secret's UTF-8 bytes as the key, named by the JWS algorithm's
            // JCA name.
            return new SecretKeySpec(clientSecret(), algorithm.getAlgorithm());
        }
        try {
            // The secret purpose ends with the algorithm type, so RS256 looks up the key for
            // "am.services.oauth2.oidc.signing.RSA".
            SigningKey key = secrets.getRealmSecrets(realm).getActiveSecret(Purpose.purpose(
                    "am.services.oauth2.oidc.signing." + algorithm.getAlgorithmType(), SigningKey.class))
                    .getOrThrowIfInterrupted();
            // Verification needs only the public key, and a missing one is treated like a missing
            // secret. Signing exports the raw private key material.
            return verification ? key.getPublicKey().orElseThrow(() -> new NoSuchSecretException("No public key"))
                    : key.export(KeyFormatRaw.INSTANCE);
        } catch (NoSuchSecretException e) {
            throw new ServerException("No ID token signing key in the realm", e);
        }
    }

    @Override
    public Set<String> getPreRegisteredRequestUris() {
        return values("requestUris");
    }

    /**
     * An unsigned JWT is returned as it is; an HMAC signature is checked with the client's secret, any other
     * with the client's public key ("publicKey", base64 X.509).
     */
    @Override
    public SignedJwt verifyJwtRequestParameter(OAuth2Request request, Jwt jwt)
            throws InvalidRequestException, ServerException {
        // Any JWT that is not a signed JWT, such as an encrypted one, is rejected here before its
        // algorithm is read.
        if (!(jwt instanceof SignedJwt)) {
            throw new InvalidRequestException("The request object must be a signed JWT");
        }
        SignedJwt signedJwt = (SignedJwt) jwt;
        JwsAlgorithm algorithm = signedJwt.getHeader().getAlgorithm();
        if (algorithm == JwsAlgorithm.NONE) {
            return signedJwt;
        }
        SigningManager signingManager = new SigningManager();
        // HMAC checks with the client secret and RSA with the RSA key in "publicKey". Any other
        // type, such as ECDSA, reads the same attribute as an EC key.
        SigningHandler handler = algorithm.getAlgorithmType() == JwsAlgorithmType.HMAC
                ? signingManager.newVerificationHandler(new SecretKeySpec(clientSecret(), algorithm.getAlgorithm()))
                : signingManager.newVerificationHandler(publicKey(
                        algorithm.getAlgorithmType() == JwsAlgorithmType.RSA ? "RSA" : "EC", "publicKey"));
        // A bad signature is reported as InvalidRequestException, while a missing or unreadable
        // key surfaces as ServerException.
        if (!signedJwt.verify(handler)) {
            throw new InvalidRequestException("The request object's signature is not valid");
        }
        return signedJwt;
    }

    @Override
    public URL getBackChannelLogoutUrl() {
        // An unset, empty or malformed URL all give null, so callers get either a parsed URL or
        // none.
        String url = value("backchannel_logout_uri");
        try {
            return url == null || url.isEmpty() ? null : new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public boolean getBackChannelSessionIdRequired() {
        // An unset attribute parses as false.
        return Boolean.parseBoolean(value("backchannel_logout_session_required"));
    }

    /**
     * Converts a client lifetime in seconds to milliseconds. For example, "600" gives 600000, and
     * an unset value or "0" with a realm value of 3600 gives 3600000. A negative client value is
     * kept and stays negative after the multiply. A non-numeric value throws
     * NumberFormatException.
     */
    private long lifetime(String attribute, long realmSeconds) {
        String seconds = value(attribute);
        long lifetime = seconds == null ? 0 : Long.parseLong(seconds);
        return (lifetime == 0 ? realmSeconds : lifetime) * 1000;
    }

    private byte[] clientSecret() throws ServerException {
        // The client secret is the identity's userpassword attribute; without one, any HMAC
        // operation fails with ServerException.
        String secret = Utils.getAttributeValueFromSet(identity, "userpassword");
        if (secret == null) {
            throw new ServerException("The client has no secret");
        }
        return secret.getBytes(StandardCharsets.UTF_8);
    }

    private Key publicKey(String keyAlgorithm, String attribute) throws ServerException {
        String key = value(attribute);
        try {
            // The attribute holds a base64 X.509 key, and the MIME decoder skips line breaks in
            // it. An unset attribute is decoded as the text "null", which fails to parse as a key,
            // so a missing key and a bad key both end as ServerException.
            return KeyFactory.getInstance(keyAlgorithm)
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(String.valueOf(key))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ServerException("The client has no valid " + keyAlgorithm + " key in " + attribute, e);
        }
    }

    private String valueOr(String attribute, String defaultValue) {
        String value = value(attribute);
        return value == null ? defaultValue : value;
    }

    private String value(String attribute) {
        return Utils.getAttributeValueFromSet(identity, PREFIX + attribute);
    }

    private Set<String> values(String attribute) {
        try {
            // Repository or session errors give an empty set, so callers see them the same as an
            // unset attribute.
            return identity.getAttribute(PREFIX + attribute);
        } catch (IdRepoException | SSOException e) {
            return Set.of();
        }
    }
}
