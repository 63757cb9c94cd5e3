package org.braledex.openam.social.idp;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.jwkset.JwkKeyFormat;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link OpenIdConnectRelyingPartySettings} which exports the public values from the secrets
 * configured for use by AM acting as an OIDC Relying Party.
 *
 * <p>Only the public values of any available keying material is ever returned. The retrieved encryption JWK is
 * annotated with a {@code use} value to communicate the intended use of the public key.</p>
 */
public final class DefaultOpenIdConnectRelyingPartySettings implements OpenIdConnectRelyingPartySettings {
    private static final Logger logger = LoggerFactory.getLogger(DefaultOpenIdConnectRelyingPartySettings.class);

    private final Secrets secrets;

    @Inject
    public DefaultOpenIdConnectRelyingPartySettings(final Secrets secrets) {
        this.secrets = secrets;
    }

    @Override
    public JWKSet getJWKSet(OAuth2Request request) {
        // The list holds the encryption key first, if there is one, then signing keys, then mTLS
        // keys. Duplicates are removed only within each purpose.
        Realm realm = request.getRealm();

        List<JWK> rpJwkList = new ArrayList<>();
        // A missing encryption key contributes nothing rather than failing the whole set.
        jwkForEncryptionKey(realm).ifPresent(rpJwkList::add);

        rpJwkList.addAll(jwkSetForSigningKey(realm,
                OAuth2Constants.ClientPurpose.AM_AS_RELYING_PARTY_JWT_AUTHENTICITY_SIGNING));
        rpJwkList.addAll(jwkSetForSigningKey(realm, OAuth2Constants.ClientPurpose.MTLS_CLIENT_AUTHN));

        return new JWKSet(rpJwkList);
    }

    /**
     * Retrieves the encryption key for the ID Token on this realm if a mapping exists. If the key cannot be exported
     * for any reason or the key usages include neither ENCRYPT nor DECRYPT then return an empty response.
     *
     * @param realm The relevant realm
     * @return An Optional JWK containing the JWK Representation of the Encryption key if one found, otherwise empty.
     */
    private Optional<JWK> jwkForEncryptionKey(Realm realm) {
        try {
            // Only the active key is published for encryption, whereas the signing purposes
            // publish every valid key.
            CryptoKey key = getKeyForPurpose(OAuth2Constants.ClientPurpose.RP_ID_TOKEN_ENCRYPTION, realm);

            // The key's usages must include ENCRYPT or DECRYPT; a key marked for signing only is
            // skipped.
            if (key.getKeyUsages().stream().anyMatch(Set.of(KeyUsage.DECRYPT, KeyUsage.ENCRYPT)::contains)) {
                JWK jwk = key.export(JwkKeyFormat.USING_USE).toPublicJwk()
                        .orElseGet(() -> {
                            logger.warn("Ignoring attempt to publish non-public encryption key");
                            return null;
                        });
                return addEncUseToJwk(jwk);
            } else {
                logger.warn("Skipping attempt to publish encryption JWK using key without ENCRYPT/DECRYPT KeyUsage.");
                return Optional.empty();
            }
        } catch (NoSuchSecretException e) {
            // Lookup failures are logged and swallowed, so a missing mapping leaves the set
            // without an encryption key.
            logger.warn("Error exporting JWK from mapped OIDC RP ID Token Encryption Secret", e);
            return Optional.empty();
        }

    }

    /**
     * Looks up all the valid key material for the specified Signing Purpose and returns the public value of each key
     * as a JWK. Keys that cannot be exported are left out.
     *
     * @param purpose Appropriate signing purpose for the type of client authentication.
     * @param realm The relevant realm
     * @return Set containing the appropriate JWK.
     */
    private Set<JWK> jwkSetForSigningKey(Realm realm, Purpose<SigningKey> purpose) {
        // get() runs the lookup. distinct drops repeated keys before export, and toSet drops equal
        // JWKs afterwards.
        return getValidKeysForPurpose(purpose, realm).get()
                .distinct()
                .map(this::transformKey)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(jwk -> purpose.equals(OAuth2Constants.ClientPurpose.MTLS_CLIENT_AUTHN)
                        ? removeUseFromJwk(jwk) : jwk)
                .collect(Collectors.toSet());
    }

    /**
     * Transforms a CryptoKey into a public JWK. It uses the toPublicJwk() method as a safety net to ensure no private
     * key material appears in the response.
     *
     * @param key The CryptoKey used
     * @return Optional JWK representation of the public key.
     */
    private Optional<JWK> transformKey(CryptoKey key) {
        try {
            // A USING_USE export includes "use". toPublicJwk is empty when the key has no public
            // part.
            Optional<JWK> jwk = key.export(JwkKeyFormat.USING_USE).toPublicJwk();
            if (jwk.isEmpty()) {
                logger.warn("Ignoring attempt to publish non-public signing key");
            }
            return jwk;
        } catch (NoSuchSecretException e) {
            logger.warn("Error exporting JWK from mapped OIDC RP Signing Secret", e);
            return Optional.empty();
        }
    }

    /**
     * Returns the Active key for the specified Purpose from the Realm Secrets.
     *
     * @param purpose Purpose to be used for look-up
     * @param realm Realm to retrieve secrets for
     * @return Retrieved CryptoKey
     * @throws NoSuchSecretException Should there be any problem when trying to retrieve the key material.
     */
    private CryptoKey getKeyForPurpose(Purpose<? extends CryptoKey> purpose, Realm realm)
            throws NoSuchSecretException {
        // Only the active secret is returned, not the other valid ones.
        return getProviderKeys(realm).getActiveSecret(purpose).getOrThrowIfInterrupted();
    }

    /**
     * Returns a Stream of all the valid Keys for a specified Purpose.
     *
     * @param purpose Purpose to be used for look-up
     * @param realm Realm to retrieve secrets for
     * @return Supplier of the retrieved CryptoKey Stream
     */
    private Supplier<Stream<? extends CryptoKey>> getValidKeysForPurpose(Purpose<? extends CryptoKey> purpose,
            Realm realm) {
        // The lookup is deferred until the supplier is called, and it repeats on every call.
        return () -> getProviderKeys(realm).getValidSecrets(purpose).getOrThrowIfInterrupted();
    }

    /**
     * Utility method for retrieving the SecretsProviderFacade associated with this Realm.
     *
     * @param realm Realm to retrieve secrets for
     * @return SecretsProviderFacade for the specified realm
     */
    private SecretsProviderFacade getProviderKeys(Realm realm) {
        return secrets.getRealmSecrets(realm);
    }

    /**
     * Adds a "use": "enc" parameter to the supplied JSON representation of a JWK denoting its encryption usage.
     *
     * @param jwk The JWK object
     * @return JWK object with "use" metadata added.
     */
    private Optional<JWK> addEncUseToJwk(JWK jwk) {
        // Round-trips through JSON, replacing any existing "use" with "enc". A null input gives an
        // empty result.
        return (jwk == null) ? Optional.empty() : Optional.of(JWK.parse(jwk.toJsonValue().put("use", "enc")));
    }

    /**
     * Removes the "use" parameter from the supplied JSON representation of a JWK. Applied to MTLS client
     * authentication keys.
     *
     * @param jwk The JWK object
     * @return JWK object with "use" metadata removed.
     */
    private JWK removeUseFromJwk(JWK jwk) {
        // This path only receives JWKs already unwrapped from a present Optional.
        Reject.ifNull(jwk);
        JsonValue jwkAsJson = jwk.toJsonValue();
        jwkAsJson.remove("use");
        // Re-parsed so the returned JWK reflects the JSON without "use".
        return JWK.parse(jwkAsJson);
    }
}
