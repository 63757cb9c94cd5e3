/*
 * Builds a read-only SSO token for an OAuth2 client acting on its own behalf. The superclass gets
 * three things: a factory that wraps the client id as an agent identity under the realm's DN, a
 * fixed authentication level of 0, and extra session properties chosen by how the client
 * authenticated. Those properties come from a static helper because nothing may run before the
 * super call.
 */
package org.braledex.openam.oauth2.sso;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.shared.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.utils.Time;

@SuppressWarnings("Duplicates")
public class ClientCredentialsSsoToken extends OAuthSsoToken {

    public ClientCredentialsSsoToken(final String clientId,
                                     final OAuth2Request request,
                                     final Realm realm,
                                     final AuthenticationType authenticationType) {
        super(
            token -> new AMIdentity(token, clientId, IdType.AGENT, realm.asDN(), null),
            request,
            getProperties(authenticationType),
            0
        );

    }

    /**
     * Builds the extra properties from one timestamp taken at call time. CREDENTIALS gets
     * IndexType, moduleAuthTime and authInstant. PUBLIC gets an empty map. REFRESH_TOKEN, JWT and
     * CLIENT_CERTIFICATE get only authInstant.
     */
    private static Map<String, String> getProperties(AuthenticationType authenticationType) {
        final Map<String, String> properties = new HashMap<>();
        String authTime = DateUtils.toUTCDateFormat(Time.newDate());

        if (authenticationType == AuthenticationType.CREDENTIALS) {
            properties.put("IndexType", AuthIndexType.MODULE.getIndexType().toString());
            // The timestamp is prefixed with "Application+" here, while authInstant below stores
            // it bare.
            properties.put("moduleAuthTime", "Application+" + authTime);
        }

        if (authenticationType != AuthenticationType.PUBLIC) {
            properties.put("authInstant", authTime);
        }

        return properties;
    }

    public enum AuthenticationType {
        REFRESH_TOKEN,
        JWT,
        CREDENTIALS,
        PUBLIC,
        CLIENT_CERTIFICATE
    }
}
