/*
 * Base for read-only SSO tokens built from an OAuth2 request. The constructor first gets the
 * identity from a subclass factory, then builds an immutable property map from that identity, the
 * request's locale and client address, and the subclass extras. Session timing methods return
 * fixed constants, and writes or restricted-token operations throw. Listeners are ignored, and the
 * token id is derived from the package name and the identity's universal id.
 */
package org.braledex.openam.oauth2.sso;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenID;
import com.iplanet.sso.SSOTokenListener;
import com.sun.identity.idm.AMIdentity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.braledex.oauth2.core.OAuth2Request;

@SuppressWarnings("Duplicates")
abstract class OAuthSsoToken implements SSOToken {

    protected final AMIdentity identity;
    protected final OAuth2Request request;
    protected final Map<String, String> properties;
    protected final int authLevel;

    protected OAuthSsoToken(final Function<SSOToken, AMIdentity> identity,
            final OAuth2Request request, final Map<String, String> properties, final int authLevel) {
        // The factory gets this before request, authLevel and properties are assigned, so it must
        // not read them. The identity must be set first because getProperties and getPrincipal
        // read it.
        this.identity = identity.apply(this);
        this.request = request;
        // set before building the properties, which read it
        this.authLevel = authLevel;
        this.properties = getProperties(properties);
    }

    private Map<String, String> getProperties(final Map<String, String> extraProperties) {
        final String username = identity.getName();
        // Guava's builder throws on null values and, at build time, on duplicate keys. That is why
        // null-valued extras are filtered out. An extra must also never reuse a key set here, nor
        // AMCtxId when the request carries it. Name-based keys all share the identity name, while
        // Principal may hold the DN instead.
        final ImmutableMap.Builder<String, String> propertiesBuilder = ImmutableMap.<String, String>builder()
                .put("AuthLevel", Integer.toString(authLevel))
                .put("Organization", identity.getRealm())
                .put("Locale", request.getLocale().toString())
                .put("CharSet", "UTF-8")
                .put("UserId", username)
                .put("UserToken", username)
                .put("Principal", getPrincipal().getName())
                .put("Principals", username)
                .put("sun.am.UniversalIdentifier", identity.getUniversalId())
                .put("Host", request.getRequest().getClientInfo().getAddress())
                .put("clientType", "OAuth2Client")
                .putAll(Maps.filterValues(extraProperties, Objects::nonNull));

        // The attribute is added only when the request carries it. It is cast to String.
        final String amContextId = (String) request.getRequest().getAttributes().get("AMCtxId");
        if (amContextId != null) {
            propertiesBuilder.put("AMCtxId", amContextId);
        }

        return propertiesBuilder.build();
    }

    // falls back to the universal id when the identity has no DN
    @Override
    public Principal getPrincipal() {
        return () -> Optional.ofNullable(identity.getDN()).orElse(identity.getUniversalId());
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public int getAuthLevel() {
        return authLevel;
    }

    @Override
    public InetAddress getIPAddress() throws SSOException {
        try {
            // A literal IP address is parsed without a lookup. A failure is rethrown as an
            // SSOException.
            return InetAddress.getByName(request.getRequest().getClientInfo().getAddress());
        } catch (final UnknownHostException e) {
            throw new SSOException(e);
        }
    }

    @Override
    public String getHostName() throws SSOException {
        // parseBoolean gives false for an unset property, so the name lookup runs only when the
        // property reads "true" in any case. Otherwise the raw client address is returned.
        if (Boolean.parseBoolean(SystemProperties.get("com.sun.am.session.enableHostLookUp"))) {
            return getIPAddress().getHostName();
        }
        return request.getRequest().getClientInfo().getAddress();
    }

    @Override
    public long getTimeLeft() {
        // The timing values are constants and never change over the token's life.
        return 5;
    }

    @Override
    public long getMaxSessionTime() {
        return 10;
    }

    @Override
    public long getIdleTime() {
        return 1;
    }

    @Override
    public long getMaxIdleTime() {
        return 10;
    }

    @Override
    public SSOTokenID getTokenID() {
        // Each call makes a new id object. Equality works through the string form, so ids from the
        // same identity compare equal.
        return new OAuthSsoTokenId();
    }

    @Override
    public void setProperty(final String key, final String value) {
        // The property map is immutable anyway, so every write is refused here.
        throw new UnsupportedOperationException("Resource Owner SSOTokens are read-only");
    }

    @Override
    public String getProperty(final String key) {
        return properties.get(key);
    }

    @Override
    public String getProperty(final String key, final boolean useProperty) {
        return getProperty(key);
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the immutable map itself, so callers cannot change the token's properties.
        return properties;
    }

    @Override
    public void addSSOTokenListener(final SSOTokenListener listener) {
    }

    @Override
    public boolean isTokenRestricted() {
        return false;
    }

    @Override
    public String dereferenceRestrictedTokenID(final SSOToken requester, final String restrictingToken) {
        throw new UnsupportedOperationException("Resource Owner SSOTokens do not support restricted token operations");
    }

    /**
     * An inner class, so it reads the enclosing token's identity each time its string form is
     * built.
     */
    private class OAuthSsoTokenId implements SSOTokenID {

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            // Two ids are equal whenever both are this type and carry the same universal id, even
            // if they come from different token instances.
            return obj instanceof OAuthSsoTokenId && Objects.equals(toString(), obj.toString());
        }

        @Override
        public String toString() {
            return getClass().getPackage().getName() + ":" + identity.getUniversalId();
        }
    }
}
