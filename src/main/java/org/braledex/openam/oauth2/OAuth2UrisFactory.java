package org.braledex.openam.oauth2;

import com.iplanet.am.util.SystemProperties;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.OAuth2Uris;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;

/**
 * Gives the OAuth2 provider's URIs for the realm of a request, under the server's configured base URL.
 */
public class OAuth2UrisFactory {

    /**
     * Returns the URIs of the request's realm.
     *
     * @param request The OAuth2 request.
     * @return The realm's URIs.
     * @throws NotFoundException If the realm has no OAuth2 provider.
     * @throws ServerException If the server's URL is not configured.
     */
    public OAuth2Uris get(OAuth2Request request) throws NotFoundException, ServerException {
        String protocol = SystemProperties.get("com.iplanet.am.server.protocol");
        String host = SystemProperties.get("com.iplanet.am.server.host");
        String port = SystemProperties.get("com.iplanet.am.server.port");
        if (protocol == null || host == null || port == null) {
            throw new ServerException("The server URL is not configured");
        }
        String realm = request.getRealm().asPath();
        String deployment = SystemProperties.get("com.iplanet.am.services.deploymentDescriptor");
        String issuer = protocol + "://" + host + ":" + port + (deployment == null ? "" : deployment)
                + "/oauth2" + ("/".equals(realm) ? "" : realm);
        return () -> issuer;
    }
}
