// Stand-in for the maker's HTTP library: OAuth2 client_secret_post client authentication.
package org.braledex.http.oauth2;

import java.io.IOException;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Adds client_id and client_secret to the form of each request (RFC 6749 section 2.3.1). */
public final class ClientSecretPostAuthenticationFilter implements Filter {

    private final String clientId;
    private final SecretReference<GenericSecret> clientSecret;

    /** Creates the filter for the client. */
    public ClientSecretPostAuthenticationFilter(String clientId, SecretReference<GenericSecret> clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // If the form cannot be read, this answers with an internal-server-error response and
        // never sends the request on.
        return request.getEntity().getFormAsync().thenAsync((Form form) -> {
            form.add("client_id", clientId);
            form.add("client_secret", clientSecret.get().revealAsUtf8(secret -> secret));
            request.getEntity().setForm(form);
            return next.handle(context, request);
        }, (IOException e) -> Response.newResponsePromise(Responses.newInternalServerError(e)));
    }
}
