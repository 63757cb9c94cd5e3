package org.braledex.oauth2.core;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.openam.core.realms.Realm;
import org.braledex.services.context.Context;
import org.restlet.Request;

import com.iplanet.am.util.SystemProperties;

/**
 * An OAuth2 request in a realm: its parameters, the HTTP request it came in on, and the tokens and
 * values the request's handling caches on it.
 */
public class OAuth2Request {

    /**
     * Keys of the values cached on the request while it is handled.
     */
    public enum ContextKey {
        OLD_REFRESH_TOKEN, GRANT_SET, NEW_GRANT_SET, CLIENT_ID, RESOURCE_OWNER, VALIDATED_SCOPE_SET
    }

    private final Realm realm;
    private final Map<String, ?> parameters;
    private final HttpServletRequest servletRequest;
    private final Request request;
    private final Context context;
    private final Map<Class<?>, Object> tokens = new HashMap<>();
    private final Map<ContextKey, Object> contextValues = new EnumMap<>(ContextKey.class);
    private String ops;
    private SignedJwt consentResponseJwt;

    /**
     * Creates a request from its query and form parameters, without an HTTP request.
     *
     * @param realm The realm the request is made in.
     * @param parameters The request's parameters.
     */
    public OAuth2Request(Realm realm, Map<String, ?> parameters) {
        this(realm, parameters, null, null);
    }

    /**
     * Creates a request from its query and form parameters and the HTTP request it came in on.
     *
     * @param realm The realm the request is made in.
     * @param parameters The request's parameters.
     * @param servletRequest The HTTP request, or null.
     * @param request The Restlet view of the HTTP request, or null.
     */
    public OAuth2Request(Realm realm, Map<String, ?> parameters, HttpServletRequest servletRequest,
            Request request) {
        this.realm = realm;
        this.parameters = parameters;
        this.servletRequest = servletRequest;
        this.request = request;
        this.context = new Context(realm);
    }

    /** Gets a parameter of the request, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getParameter(String name) {
        return (T) parameters.get(name);
    }

    /** Gets a parameter of the request's query string, or null. */
    public String getQueryParameter(String name) {
        return getParameter(name);
    }

    /** Gets an attribute the host set on the HTTP request, or null. */
    public Object getAttribute(String name) {
        return request == null ? null : request.getAttributes().get(name);
    }

    /** Gets the token of the given type read or issued for this request, or null. */
    public <T> T getToken(Class<T> type) {
        return type.cast(tokens.get(type));
    }

    /** Caches the token of the given type read or issued for this request. */
    public <T> void setToken(Class<T> type, T token) {
        tokens.put(type, token);
    }

    /** Gets the value cached on the request under the key. */
    public <T> Optional<T> getContextFor(ContextKey key, Class<T> type) {
        return Optional.ofNullable(type.cast(contextValues.get(key)));
    }

    /** Caches a value on the request under the key. */
    public void setContextFor(ContextKey key, Object value) {
        contextValues.put(key, value);
    }

    /** Gets the realm the request is made in. */
    public Realm getRealm() {
        return realm;
    }

    /** Gets the HTTP request, or null. */
    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    /** Gets the Restlet view of the HTTP request, or null. */
    public Request getRequest() {
        return request;
    }

    /** Gets the context the request's outgoing calls run in. */
    public Context getContext() {
        return context;
    }

    /** Gets the locale of the HTTP request, else the server's. */
    public Locale getLocale() {
        return servletRequest == null ? Locale.getDefault() : servletRequest.getLocale();
    }

    /** Gets the id of the user's session from the session cookie, or null. */
    public String getSession() {
        String cookieName = SystemProperties.get("com.iplanet.am.cookie.name");
        if (servletRequest == null || servletRequest.getCookies() == null) {
            return null;
        }
        for (Cookie cookie : servletRequest.getCookies()) {
            if (cookie.getName().equals(cookieName)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** Gets the id of the OPS token made for this request, or null. */
    public String getOps() {
        return ops;
    }

    /** Sets the id of the OPS token made for this request. */
    public void setOps(String ops) {
        this.ops = ops;
    }

    /** Gets the client registration the request was authenticated as, or null. */
    public ClientRegistration getClientRegistration() {
        return getToken(ClientRegistration.class);
    }

    /** Gets the verified consent response of the request, or null. */
    public SignedJwt getConsentResponseJwt() {
        return consentResponseJwt;
    }

    /** Sets the verified consent response of the request. */
    public void setConsentResponseJwt(SignedJwt consentResponseJwt) {
        this.consentResponseJwt = consentResponseJwt;
    }
}
