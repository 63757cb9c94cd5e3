// Stand-in for the platform's SSO token manager: routes tokens to the provider plug-ins named in a
// system property, else to the in-memory session service.
package com.iplanet.sso;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/** Creates and validates SSO tokens. */
@Singleton
public class SSOTokenManager {

    /** System property naming the provider plug-in classes, comma-separated. */
    public static final String PROVIDER_PLUGINS = "com.iplanet.sso.providerPlugins";

    private final SessionService sessionService;
    private final List<SSOProviderPlugin> plugins = new ArrayList<>();

    /** Loads the plug-ins named in {@link #PROVIDER_PLUGINS} through their no-arg constructors. */
    @Inject
    public SSOTokenManager(SessionService sessionService) {
        this.sessionService = sessionService;
        String names = SystemProperties.get(PROVIDER_PLUGINS);
        for (String name : names == null ? new String[0] : names.split(",")) {
            try {
                plugins.add((SSOProviderPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load SSO provider plug-in " + name, e);
            }
        }
    }

    /** The token of a plug-in that claims the request, else the session named by the session cookie. */
    public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
        for (SSOProviderPlugin plugin : plugins) {
            if (plugin.isApplicable(request)) {
                return plugin.createSSOToken(request);
            }
        }
        String cookieName = SystemProperties.get("com.iplanet.am.cookie.name");
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            if (cookie.getName().equals(cookieName)) {
                return createSSOToken(cookie.getValue());
            }
        }
        throw new SSOException("No session cookie in the request");
    }

    /** The token of a plug-in that claims the id, else the live session of that id. */
    public SSOToken createSSOToken(String tokenId) throws SSOException {
        SSOProviderPlugin plugin = pluginFor(tokenId);
        if (plugin != null) {
            return plugin.createSSOToken(tokenId);
        }
        try {
            return sessionService.getSession(new SessionID(tokenId));
        } catch (SessionException e) {
            throw new SSOException(e);
        }
    }

    private SSOProviderPlugin pluginFor(String tokenId) {
        return plugins.stream().filter(plugin -> plugin.isApplicable(tokenId)).findFirst().orElse(null);
    }
}
