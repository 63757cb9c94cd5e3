package org.braledex.openam.oauth2.requesturis;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.http.Handler;
import org.braledex.http.MutableUri;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtReconstructionException;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.InvalidRequestParameterException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a given client, would handle the logic of fetching the JWT behind the request URI and parsed/validated it.
 *
 * <p>In the cache, the key is the character string without fragment of the request URI ({@link
 * SignedJwt}). If the fragment is different, the JWT will be reloaded from the server.</p>
 *
 * <p>Once the client is deleted, the cache is cleared.</p>
 *
 */
public class RequestUrisCache {

    private static final Logger LOG = LoggerFactory.getLogger(RequestUrisCache.class);

    // Request URI uses the HTTP or HTTPS scheme (see 6.1 Passing Request Parameters by Reference)
    // Request_uri is limited to 512 characters (see 6.2.1 request_uri (Request URI)).
    private static final int MAX_REQUEST_URI_LENGTH = 512;

    // Key is request Uri (without fragment)
    private final Map<String, SignedJwt> jwts = new ConcurrentHashMap<>();

    // Key is request Uri (without fragment), Value is fragment.
    private final Map<String, String> requestUriFragments = new ConcurrentHashMap<>();

    private final OpenIdConnectClientRegistration client;
    private final Handler handler;
    /**
     * Not final: setRequestUris replaces the whole set rather than changing it.
     */
    private Set<String> preregisteredRequestUris;

    /**
     * Starts from the client's registered request URIs. The JWT and fragment maps start empty and
     * fill on first use.
     */
    RequestUrisCache(OpenIdConnectClientRegistration client, Handler handler) throws ServerException {
        this.client = client;
        this.handler = handler;
        preregisteredRequestUris = client.getPreRegisteredRequestUris();
    }

    /**
     * Only JWT entries are dropped. Stale fragment entries remain, but a later lookup still
     * reloads because validity also requires a jwts key.
     */
    void setRequestUris(Set<String> requestUris) {
        preregisteredRequestUris = requestUris;

        // Remove from the cache JWT that are no longer pre-registered
        Set<String> jwtsToRemoveByRequestUri = new HashSet<>(jwts.keySet());
        jwtsToRemoveByRequestUri.removeAll(requestUris);
        for (String requestUri : jwtsToRemoveByRequestUri) {
            jwts.remove(requestUri);
        }
    }

    /**
     * Gets the {@link SignedJwt} from the cache if present or load it from the request URI when it's not available in the cache.
     *
     * <p>In all cases, a check is done to see if the request URI is valid and if not an exception is thrown.</p>
     *
     * @param request The request embedding this JWT.
     * @param requestUri The request uri used to load the JWT.
     * @return The JWT stored behind the request URI.
     * @throws InvalidRequestParameterException If the JWT is not valid.
     * @throws ServerException If an event occurred when checking if the JWT is valid.
     */
    public SignedJwt getJWTFromRequestUri(OAuth2Request request, String requestUri) throws InvalidRequestParameterException, ServerException {
        String requestUriWithoutFragment = getRequestUriWithoutFragment(requestUri);
        // Verification runs on every call, including cache hits, so a URI no longer registered is
        // refused before any cached JWT is returned.
        verifyRequestUri(requestUriWithoutFragment);
        // The full URI is passed because validity also compares the fragment. A fragment different
        // from the cached one forces a reload.
        if (!isRequestUriContentInCacheValid(requestUri)) {
            try {
                final SignedJwt signedJwt = loadRequestUrisContent(request, requestUriWithoutFragment);
                // Stored under the fragment-less key together with the new fragment, replacing any
                // earlier entry for that URI.
                addInCache(requestUri, signedJwt);
            } catch (InvalidRequestException | IOException e) {
                LOG.warn("Can't load request uri '{}'", requestUri, e);
                throw new InvalidRequestParameterException("Failed to get request URI '" + requestUri + "' content.");
            }
        }

        // Read by the fragment-less key, matching how addInCache stores entries.
        return jwts.get(requestUriWithoutFragment);
    }

    /**
     * Add in cache the requestUri and related JWT.
     *
     * @param requestUri The requestUri.
     * @param signedJwt The JWT behind this request uri.
     */
    private void addInCache(String requestUri, SignedJwt signedJwt) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Add in cache the request URI '{}'", requestUri);
            if (signedJwt == null) {
                LOG.debug("The JWT behind this request URI hasn't be loaded yet. It will be loaded once we have a request using this request URI.");
            } else if (signedJwt.getClaimsSet() != null) {
                LOG.debug("JWT stored in cache: {}", signedJwt.getClaimsSet().build());
            }
        }

        // If contains a state attribute or a nonce attribute is very suspicious and should be notified.
        // See 6.1 Passing Request Parameters by Reference of the OIDC specs and Example 3: request and request_uri parameters in the same request.
        if (signedJwt != null && (signedJwt.getClaimsSet().get("state").isNotNull()
                || signedJwt.getClaimsSet().get("nonce").isNotNull())) {
            LOG.warn("Registered request URI '{}' contains a state or|and nonce claim attribute. Those kind of request parameters JWTs shouldn't be registered.", requestUri);
        }

        String fragment = getRequestUriFragment(requestUri);
        String requestUriWithoutFragment = getRequestUriWithoutFragment(requestUri);
        // The two maps are updated separately. Both share the fragment-less key, and validity
        // needs both to agree.
        jwts.put(requestUriWithoutFragment, signedJwt);
        requestUriFragments.put(requestUriWithoutFragment, fragment);
    }

    /**
     * From 6.1 Passing Request Parameters by Reference:
     * <pre>It is RECOMMENDED that the request URI used for these purposes be designed such that there is a low probability that throughout the life of the registration, different requests could result in the same request_uri value.</pre>
     *
     * <p>To help protecting from replay attack, the authorization server MAY require request_uris to be pre-registered.</p>
     *
     * <p>From 6.2.1 request_uri (Request URI)</p>
     *
     * <ol>
     * <li>the request_uri value SHOULD use the https scheme.</li>
     * <li>the Request URI value SHOULD be limited to 512 ASCII characters in length.</li>
     * <li>the request_uri value MUST return a request object and conform to the Request Object requirements set forth in Section 6.</li>
     * </ol>
     *
     * @param requestUri The request uri to verify.
     * @throws InvalidRequestParameterException If parameters of the requestUri are not valid.
     */
    private void verifyRequestUri(String requestUri) throws InvalidRequestParameterException {
        // Membership is tested on the fragment-less URI. A registered value must therefore be
        // fragment-free to match.
        if (!preregisteredRequestUris.contains(requestUri)) {
            LOG.warn("require_request_uri_registration is enabled. Request uri '{}' must be pre-registered.", requestUri);
            throw new InvalidRequestParameterException("require_request_uri_registration is enabled. Request uri '" + requestUri
                    + "' must be pre-registered.");
        }

        // The 512-character limit is checked on the URI without its fragment.
        if (requestUri.length() > MAX_REQUEST_URI_LENGTH) {
            LOG.warn("Request URI '{}' exceeds the permitted length.", requestUri);
            throw new InvalidRequestParameterException("Request URI '" + requestUri + "' not valid.");
        }

        if (!verifyScheme(requestUri)) {
            LOG.warn("Request URI '{}' scheme must be either HTTP or HTTPS.", requestUri);
            throw new InvalidRequestParameterException("Request URI scheme must be either HTTP or HTTPS.");
        }
    }

    private boolean verifyScheme(String requestUri) {
        String scheme = URI.create(requestUri).getScheme();

        // The comparison is case-sensitive, so only lower-case http and https pass.
        return scheme != null && (scheme.equals("http") || scheme.equals("https"));
    }

    /**
     * Removes the fragment from the request uri.
     *
     * <pre>e.g. http://client.example/redirect#bARLjtUS => http://client.example/redirect</pre>
     *
     * @param requestUri The request uri to parse.
     * @return The request uri without its fragment (hash).
     */
    private String getRequestUriWithoutFragment(String requestUri) {
        String fragment = getRequestUriFragment(requestUri);
        // URIs without a fragment, and unparsable ones, are returned unchanged.
        if (StringUtils.isEmpty(fragment)) {
            return requestUri;
        }

        return requestUri.substring(0, requestUri.indexOf("#" + fragment));
    }

    private String getRequestUriFragment(String requestUri) {
        try {
            final String fragment = MutableUri.uri(requestUri).getFragment();
            if (fragment != null) {
                return fragment;
            }
        } catch (URISyntaxException e) {
            // the request uri may have been badly formed, so we just return an empty fragment
            LOG.debug("RequestUri '{}' can't be parsed", requestUri);
        }
        // Returns an empty string, never null, so a URI without a fragment and an unparsable one
        // compare equal.
        return "";
    }

    /**
     * Checks if the content of the request uri is in cache and is valid.
     *
     * <p>6.1 Passing Request Parameters by Reference</p>
     * <pre>If the Authorization Server permits passing Request Objects by reference, and supports the request_uri Request Parameter, then it MUST permit these request_uris to be registered via a mechanism such as the request_uris Client Metadata field, or some equivalent mechanism. The request_uris are then matched against already registered request_uris for a Client when doing JWT processing.</pre>
     *
     * <p>An URI can return a different content based on the fragment part or not. So if this situation occurs  to be sure we always get the right JWT from the right
     * request uri, we must consider the fragment as well.</p>
     *
     * @param requestUri Request uri to check.
     * @return <code>true</code> if in cache and the fragment part is the same.
     */
    private boolean isRequestUriContentInCacheValid(String requestUri) {
        String fragment = getRequestUriFragment(requestUri);
        String requestUriWithoutFragment = getRequestUriWithoutFragment(requestUri);
        String fragmentInCache = requestUriFragments.get(requestUriWithoutFragment);
        // On first use the cached fragment is null while the current one is at least "", so the
        // check fails and the JWT is loaded.
        if (!Objects.equals(fragment, fragmentInCache)) {
            LOG.debug("Fragment '{}' from Request URI '{}' is different than the one in cache '{}'", fragment, requestUri, fragmentInCache);
            return false;
        }

        return jwts.containsKey(requestUriWithoutFragment);
    }

    /**
     * Fetches the content from the given requestUri with a GET request, refusing redirects and unsuccessful status codes.
     *
     * <p>6.2.1 request_uri (Request URI)</p>
     * <pre>If the Request Object is not signed and encrypted, then the authorization server MUST either check the content of the request object, or arrange for the client not to share the request_uri among multiple requests.</pre>
     *
     * @param request The context.
     * @param requestUri The URI to fetch.
     * @return The verified Request Object.
     * @throws InvalidRequestParameterException If parameters of the requestUri are not valid.
     * @throws IOException Problem calling the server.
     */
    private SignedJwt loadRequestUrisContent(OAuth2Request request, String requestUri) throws InvalidRequestException, InvalidRequestParameterException, IOException, ServerException {

        String jwtString;
        URI uri = URI.create(requestUri);
        try (final Response response =
                handler.handle(request.getContext(), new Request().setUri(uri).setMethod("GET")).getOrThrowIfInterrupted()) {
            // Redirects are refused rather than followed, so content comes only from the
            // registered URI.
            if (response.getStatus().isRedirection()) {
                String redirectLocation = response.getHeaders().containsKey("Location")
                        ? response.getHeaders().get("Location").getFirstValue()
                        : "";
                LOG.warn("Request URI {} attempted to redirect to {}, but redirects are not permitted", requestUri, redirectLocation);
                throw new InvalidRequestParameterException("Redirects not permitted");
            }

            if (!response.getStatus().isSuccessful()) {
                LOG.warn("Request uri {} returned status code {}", requestUri, response.getStatus().getCode());
                throw new InvalidRequestParameterException("Request uri returned invalid status code: " + response.getStatus().getCode());
            }
            // The body is read inside try-with-resources, so the response is closed before
            // parsing.
            jwtString = response.getEntity().getString();
        }

        // Null and empty bodies are both rejected before reconstruction is attempted.
        if (StringUtils.isEmpty(jwtString)) {
            LOG.warn("Request URI {} returned empty response", requestUri);
            throw new InvalidRequestParameterException("Request uri returned invalid response");
        }

        // Remove any new lines so that the JWT can be reconstructed.
        jwtString = jwtString.trim().replaceAll("[\n\r]", "");
        LOG.debug("Loaded JWT {}", jwtString);

        final Jwt jwt;
        try {
            jwt = new JwtReconstruction().reconstructJwt(jwtString, Jwt.class);
        } catch (JwtReconstructionException e) {
            LOG.debug("Unable to reconstruct JwtString: {}", jwtString, e);
            throw new InvalidRequestException("JWT is not valid");
        }

        // Signature and client checks are delegated to the client registration, and its result is
        // what gets cached.
        SignedJwt signedJwt = client.verifyJwtRequestParameter(request, jwt);

        // An unsigned JWT is only accepted when the request uri uses https.
        if (signedJwt.getHeader().getAlgorithm().equals(JwsAlgorithm.NONE) && !uri.getScheme().equals("https")) {
            LOG.warn("Can't verify request uri '{}'. The JWT must be signed or the scheme used in the request_uri value MUST be https", requestUri);
            throw new InvalidRequestParameterException("Can't verify request uri='" + requestUri + "'. " +
                    "The JWT must be signed or the scheme used in the request_uri value MUST be https");
        }

        return signedJwt;
    }
}
