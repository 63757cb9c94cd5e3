// Stand-in for the platform's core token store: tokens in memory, expired ones unseen, ETag-checked updates.
package org.braledex.am.cts;

import com.google.inject.ImplementedBy;

import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.braledex.am.cts.api.CTSOptions;
import org.braledex.am.cts.api.ETag;
import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenModifications;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.openam.rest.router.CTSPersistentStoreProxy;
import org.braledex.openam.utils.Time;
import org.braledex.util.Options;

/**
 * Creates, reads, updates, deletes and queries stored tokens.
 */
@ImplementedBy(CTSPersistentStoreProxy.class)
public class CTSPersistentStore {

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final AtomicLong versions = new AtomicLong();

    /**
     * Stores a new token; an existing id is refused.
     */
    public Token create(Token token) throws CoreTokenException {
        return create(token, null);
    }

    /**
     * Stores a new token and returns it with its ETag; an existing id is refused.
     */
    public synchronized Token create(Token token, Options options) throws CoreTokenException {
        if (read(token.getTokenId()) != null) {
            throw new CoreTokenException("Token already exists: " + token.getTokenId());
        }
        return store(token);
    }

    /**
     * Reads a token, or null if it is unknown or expired.
     */
    public Token read(String tokenId) throws CoreTokenException {
        return read(tokenId, null);
    }

    /**
     * Reads a token with its ETag, or null if it is unknown or expired.
     */
    public Token read(String tokenId, Options options) throws CoreTokenException {
        Token token = tokens.get(tokenId);
        return token == null || isExpired(token) ? null : new Token(token, token.getETag().orElse(null));
    }

    /**
     * Replaces a stored token.
     */
    public Token update(Token previous, Token updated) throws CoreTokenException {
        return update(previous, updated, null);
    }

    /**
     * Replaces a stored token; with an ETag assertion, only if the stored version still has that ETag.
     */
    public synchronized Token update(Token previous, Token updated, Options options) throws CoreTokenException {
        Token stored = read(updated.getTokenId());
        if (stored == null) {
            throw new CoreTokenException("Token not found: " + updated.getTokenId());
        }
        ETag expected = options == null ? null : options.get(CTSOptions.ETAG_ASSERT_OPTION);
        if (expected != null && !stored.getETag().get().getValue().equals(expected.getValue())) {
            throw new CoreTokenException("Token was changed by another writer: " + updated.getTokenId());
        }
        return store(updated);
    }

    /**
     * Stores a token, replacing any with the same id.
     */
    public synchronized void upsert(Token token) throws CoreTokenException {
        store(token);
    }

    /**
     * Applies changes to a stored token of the given type.
     */
    public synchronized void patch(String tokenId, TokenType type, TokenModifications modifications)
            throws CoreTokenException {
        Token stored = read(tokenId);
        if (stored == null || stored.getType() != type) {
            throw new CoreTokenException("Token not found: " + tokenId);
        }
        modifications.applyTo(stored);
        store(stored);
    }

    /**
     * Deletes a token by id.
     */
    public void delete(String tokenId) throws CoreTokenException {
        tokens.remove(tokenId);
    }

    /**
     * Deletes a token.
     */
    public void delete(Token token) throws CoreTokenException {
        delete(token.getTokenId());
    }

    /**
     * The unexpired tokens that match the filter.
     */
    public Collection<Token> query(TokenFilter filter) throws CoreTokenException {
        return filter.select(tokens.values().stream().filter(token -> !isExpired(token))
                .map(token -> new Token(token, token.getETag().orElse(null))).collect(Collectors.toList()));
    }

    private Token store(Token token) {
        Token stored = new Token(token, ETag.assertEtag(Long.toString(versions.incrementAndGet())));
        tokens.put(token.getTokenId(), stored);
        return new Token(stored, stored.getETag().get());
    }

    private static boolean isExpired(Token token) {
        Calendar expiry = token.getExpiryTimestamp();
        return expiry != null && expiry.getTimeInMillis() < Time.currentTimeMillis();
    }
}
