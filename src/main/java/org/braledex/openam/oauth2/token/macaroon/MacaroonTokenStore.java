/*
 * Issues access and refresh tokens as macaroons over the delegate's tokens and reads presented
 * macaroons back. Creation flags the delegate's token and wraps it with a supplier that builds a
 * macaroon whose location is the token's realm and whose identifier is the token's id. Saves
 * unwrap before calling the delegate. Reads and deletes parse the presented string, fetch the
 * stored token by the macaroon's identifier, and check the signature with the realm's macaroon key
 * before going on.
 */
package org.braledex.openam.oauth2.token.macaroon;

import java.security.Key;
import java.util.Set;

import org.braledex.macaroons.Macaroon;
import org.braledex.macaroons.SerializationFormat;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.openam.core.realms.RealmLookup;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.SigningKey;

/**
 * A token store that issues access and refresh tokens as macaroons wrapping the delegate's tokens, and
 * reads them back once the macaroon's signature checks out. Calls that involve no token are forwarded
 * as the bypass-protection store forwards them.
 */
public class MacaroonTokenStore extends MacaroonBypassProtectionTokenStore {

    /**
     * Flag stored in the wrapped token's JSON; isMacaroon reads it back, so a token fetched from
     * the delegate alone still shows it was issued as a macaroon.
     */
    private static final String MACAROON_FIELD = "macaroon";
    /**
     * Purpose whose active secret in the realm's provider keys gives the HMAC key bytes used both
     * to create and to check macaroons.
     */
    private static final Purpose<SigningKey> MACAROON_KEY =
            Purpose.purpose("am.services.oauth2.macaroon.signing.HMAC", SigningKey.class);

    /**
     * Holds the real tokens; each overridden call reaches it with an unwrapped token or with the
     * macaroon's identifier as the token id.
     */
    private final TokenStore delegate;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final RealmLookup realmLookup;

    /**
     * The formats a macaroon token may be written in.
     */
    public enum MacaroonTokenFormat {
        /**
         * Each constant carries the library format used for writing and parsing; parse loops over
         * these constants, so one added here is also tried on reads.
         */
        V1(SerializationFormat.V1),
        V2(SerializationFormat.V2);

        /** The macaroon library's format. */
        public final SerializationFormat serializationFormat;

        MacaroonTokenFormat(SerializationFormat serializationFormat) {
            this.serializationFormat = serializationFormat;
        }
    }

    /**
     * Constructs an instance of the MacaroonTokenStore.
     *
     * @param delegate The store that holds the wrapped tokens.
     * @param providerSettingsFactory Gives the realm's macaroon format and key.
     * @param realmLookup Finds the realm a token was issued in.
     */
    public MacaroonTokenStore(TokenStore delegate, OAuth2ProviderSettingsFactory providerSettingsFactory,
            RealmLookup realmLookup) {
        super(delegate);
        this.delegate = delegate;
        this.providerSettingsFactory = providerSettingsFactory;
        this.realmLookup = realmLookup;
    }

    /**
     * Whether the token is a macaroon, or was issued as one.
     *
     * @param token The token, or null.
     * @return true if the token is, or was issued as, a macaroon.
     */
    public static boolean isMacaroon(IntrospectableToken token) {
        // A null token gives false and a wrapper gives true at once; otherwise any flag value but
        // Boolean.TRUE, including the string "true", gives false.
        return token instanceof MacaroonToken
                || token != null && Boolean.TRUE.equals(token.toJsonValue().get(MACAROON_FIELD).getObject());
    }

    @Override
    public AccessToken createAccessToken(Grant grant, String grantType, String accessTokenType, String nonce,
            String claims, OAuth2Request request, Set<String> scope) throws ServerException, NotFoundException {
        return wrap(delegate.createAccessToken(grant, grantType, accessTokenType, nonce, claims, request, scope));
    }

    @Override
    public AccessToken createAccessToken(Grant grant, String grantType, String accessTokenType, String nonce,
            String claims, OAuth2Request request, long authTime, Set<String> scope, Integer authLevel)
            throws ServerException, NotFoundException {
        return wrap(delegate.createAccessToken(grant, grantType, accessTokenType, nonce, claims, request, authTime,
                scope, authLevel));
    }

    @Override
    public void saveNewAccessToken(AccessToken accessToken, OAuth2Request request)
            throws ServerException, NotFoundException, UnauthorizedClientException {
        // The delegate receives the plain token with the flag set at creation; a token that is not
        // a wrapper is passed on as it is.
        delegate.saveNewAccessToken(unwrap(accessToken), request);
    }

    @Override
    public RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request, String validatedClaims,
            long authTime, Integer authLevel) throws ServerException, NotFoundException {
        RefreshToken token = delegate.createRefreshToken(grant, grantType, request, validatedClaims, authTime,
                authLevel);
        // The flag is set before wrapping, so it is part of the token later handed to the save.
        token.setField(MACAROON_FIELD, true);
        // The macaroon is built by a supplier, so the realm key is not looked up here; the format,
        // by contrast, is read from the realm settings now.
        return new MacaroonRefreshToken(() -> newMacaroon(token), token, getFormat(token));
    }

    @Override
    public void saveNewRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {
        delegate.saveNewRefreshToken(unwrap(refreshToken), request);
    }

    @Override
    public void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken)
            throws NotFoundException, ServerException {
        delegate.saveUpdatedAccessToken(request, unwrap(accessToken));
    }

    @Override
    public void saveUpdatedRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {
        delegate.saveUpdatedRefreshToken(unwrap(refreshToken), request);
    }

    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Uses CacheStrategy.REQUEST when the caller names none.
        return readAccessToken(request, tokenId, CacheStrategy.REQUEST);
    }

    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId, CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Parsing comes first, so a string no format can read fails with InvalidGrantException
        // before the delegate is asked.
        Presented presented = parse(tokenId);
        // The delegate is asked for the macaroon's identifier, which newMacaroon set to the
        // wrapped token's id: a macaroon made for token "abc" is read back as delegate token
        // "abc", then its signature is checked.
        AccessToken token = verify(presented,
                delegate.readAccessToken(request, presented.macaroon.getIdentifier(), cacheStrategy));
        // The reply keeps the format the token was presented in, not the realm's current one, so a
        // V1 macaroon is still answered as V1 after the realm moves to V2.
        return new MacaroonAccessToken(presented::copy, token, presented.format);
    }

    @Override
    public RefreshToken readRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        Presented presented = parse(tokenId);
        RefreshToken token = verify(presented,
                delegate.readRefreshToken(request, presented.macaroon.getIdentifier()));
        return new MacaroonRefreshToken(presented::copy, token, presented.format);
    }

    @Override
    public IntrospectableToken read(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        Presented presented = parse(tokenId);
        IntrospectableToken token = verify(presented, delegate.read(request, presented.macaroon.getIdentifier()));
        // Only access and refresh tokens are rewrapped; any other kind the delegate returns comes
        // back as it is after the signature check.
        if (token instanceof AccessToken) {
            return new MacaroonAccessToken(presented::copy, (AccessToken) token, presented.format);
        } else if (token instanceof RefreshToken) {
            return new MacaroonRefreshToken(presented::copy, (RefreshToken) token, presented.format);
        }
        return token;
    }

    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId)
            throws ServerException, NotFoundException, InvalidGrantException {
        Presented presented = parse(tokenId);
        // The signature is checked against the stored token first, so a macaroon with a bad
        // signature raises InvalidGrantException and nothing is deleted.
        verify(presented, delegate.read(request, presented.macaroon.getIdentifier()));
        delegate.deleteAccessToken(request, presented.macaroon.getIdentifier(), auditTrackingId);
    }

    @Override
    public void deleteRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, NotFoundException, InvalidGrantException {
        Presented presented = parse(tokenId);
        verify(presented, delegate.read(request, presented.macaroon.getIdentifier()));
        delegate.deleteRefreshToken(request, presented.macaroon.getIdentifier());
    }

    private AccessToken wrap(AccessToken token) throws ServerException, NotFoundException {
        token.setField(MACAROON_FIELD, true);
        return new MacaroonAccessToken(() -> newMacaroon(token), token, getFormat(token));
    }

    private static <T extends IntrospectableToken> T unwrap(T token) {
        return token instanceof MacaroonToken ? ((MacaroonToken<T>) token).wrappedToken : token;
    }

    private Macaroon newMacaroon(IntrospectableToken token) {
        try {
            // The macaroon's location is the token's realm, its key the realm's active macaroon
            // key and its identifier the token id, which reads and deletes later give to the
            // delegate.
            return Macaroon.create(token.getRealm(), getKey(token), token.getTokenId());
        } catch (ServerException | NotFoundException e) {
            // newMacaroon declares no checked exceptions, as it runs inside the suppliers given to
            // the wrappers, so key lookup failures become IllegalStateException.
            throw new IllegalStateException("Cannot read the macaroon key", e);
        }
    }

    private SerializationFormat getFormat(IntrospectableToken token) throws ServerException, NotFoundException {
        // Read from the realm's settings, so only newly issued tokens follow a change of the
        // realm's format.
        return getSettings(token).getMacaroonTokenFormat().serializationFormat;
    }

    private OAuth2ProviderSettings getSettings(IntrospectableToken token) throws ServerException, NotFoundException {
        try {
            // The token's realm string is resolved first; an unknown realm is reported as
            // NotFoundException naming it.
            return providerSettingsFactory.getRealmProviderSettings(realmLookup.lookup(token.getRealm()));
        } catch (RealmLookupException e) {
            throw new NotFoundException("Unknown realm of token: " + token.getRealm());
        }
    }

    private byte[] getKey(IntrospectableToken token) throws ServerException, NotFoundException {
        try {
            // The active secret's encoded bytes become the HMAC key; a realm with no such secret
            // gives ServerException.
            return getSettings(token).getProviderKeys().getActiveSecret(MACAROON_KEY).getOrThrowIfInterrupted()
                    .reveal(Key::getEncoded);
        } catch (NoSuchSecretException e) {
            throw new ServerException("No macaroon key", e);
        }
    }

    private <T extends IntrospectableToken> T verify(Presented presented, T token)
            throws ServerException, NotFoundException, InvalidGrantException {
        // The key comes from the realm of the stored token, not from anything in the presented
        // macaroon.
        if (token != null && !presented.macaroon.isValid(getKey(token))) {
            throw new InvalidGrantException("Macaroon signature is not valid");
        }
        return token;
    }

    private static Presented parse(String tokenId) throws InvalidGrantException {
        // Tries each format in the order CollectionUtils.reversed gives for the declared
        // constants; a failed deserialization throws IllegalArgumentException and moves on, and
        // the first success wins.
        for (MacaroonTokenFormat format : CollectionUtils.reversed(MacaroonTokenFormat.values())) {
            try {
                return new Presented(Macaroon.deserialize(format.serializationFormat, tokenId),
                        format.serializationFormat, tokenId);
            } catch (IllegalArgumentException e) {
                // Try the next format.
            }
        }
        throw new InvalidGrantException("Token is not a macaroon");
    }

    /**
     * A macaroon as presented, with the format it was written in and the presented id.
     */
    private record Presented(Macaroon macaroon, SerializationFormat format, String tokenId) {

        /** A new copy of the presented macaroon, so caveats added to one copy never reach the next. */
        Macaroon copy() {
            // Deserializing the presented string again gives a fresh macaroon on each call.
            return Macaroon.deserialize(format, tokenId);
        }
    }
}
