/*
 * Builds a read-only SSO token for an authenticated resource owner. One constructor creates a user
 * identity from an id and realm. The other wraps an identity the caller already holds. Both pass
 * on the caller's auth level and the same service-index properties.
 */
package org.braledex.openam.oauth2.sso;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.shared.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.utils.Time;

@SuppressWarnings("Duplicates")
public class ResourceOwnerSsoToken extends OAuthSsoToken {

    public ResourceOwnerSsoToken(final String resourceOwnerId, final Realm realm, final int authLevel,
            final OAuth2Request request, final String authService, final CoreWrapper coreWrapper) {
        super(
                token -> new AMIdentity(null, token, resourceOwnerId, IdType.USER, realm.asDN(), coreWrapper),
                request,
                getProperties(authService),
                authLevel
        );
    }

    public ResourceOwnerSsoToken(final AMIdentity identity, final int authLevel, final OAuth2Request request,
            final String authService) {
        super(
                token -> identity,
                request,
                getProperties(authService),
                authLevel
        );
    }

    /**
     * Always yields authInstant (the current UTC time) and a SERVICE IndexType. Service is added
     * only when authService is non-null, so a null service leaves the key out instead of storing
     * null.
     */
    private static Map<String, String> getProperties(String authService) {
        final Map<String, String> properties = new HashMap<>();

        if (authService != null) {
            properties.put("Service", authService);
        }

        properties.put("authInstant", DateUtils.toUTCDateFormat(Time.newDate()));

        properties.put("IndexType", AuthIndexType.SERVICE.getIndexType().toString());

        return properties;
    }
}
