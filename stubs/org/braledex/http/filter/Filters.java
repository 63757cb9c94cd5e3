// Stand-in for the maker's HTTP library: common filters.
package org.braledex.http.filter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.braledex.http.Filter;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;

/** Builds common filters. */
public final class Filters {

    private Filters() {
    }

    /** Returns a filter that adds HTTP Basic credentials (RFC 7617) to each request. */
    public static Filter newHttpBasicAuthenticationFilter(String username, SecretReference<GenericSecret> password) {
        return (context, request, next) -> {
            String credentials = password.get().revealAsUtf8(secret -> username + ":" + secret);
            request.getHeaders().remove("Authorization");
            request.getHeaders().add("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            return next.handle(context, request);
        };
    }
}
