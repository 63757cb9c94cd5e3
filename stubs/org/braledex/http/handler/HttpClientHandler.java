// Stand-in for the maker's HTTP client handler: sends requests with java.net.http.HttpClient, following
// no redirects.
package org.braledex.http.handler;

import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.Options;
import org.braledex.util.Options.Option;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Sends requests over the network; a failed exchange gives a 502 response. */
public final class HttpClientHandler implements Handler {

    /** The key managers for TLS client authentication. */
    public static final Option<KeyManager[]> OPTION_KEY_MANAGERS = Option.withDefault(null);
    /** Whether the system's proxy settings are used. */
    public static final Option<Boolean> OPTION_PROXY_SYSTEM = Option.withDefault(false);

    private final HttpClient client;

    /** Creates the handler with the options. */
    public HttpClientHandler(Options options) {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(options.get(OPTION_PROXY_SYSTEM) ? ProxySelector.getDefault() : HttpClient.Builder.NO_PROXY);
        if (options.get(OPTION_KEY_MANAGERS) != null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // With null trust managers and a null random source, the JDK uses its default
                // trust store and SecureRandom; this stub reads no trust option.
                sslContext.init(options.get(OPTION_KEY_MANAGERS), null, null);
                builder.sslContext(sslContext);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Unusable key managers", e);
            }
        }
        client = builder.build();
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        byte[] body = request.getEntity().getBytes();
        HttpRequest.Builder outgoing = HttpRequest.newBuilder(request.getUri()).method(request.getMethod(),
                body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // The JDK client throws IllegalArgumentException for restricted headers such as Host or
        // Content-Length, so copying those headers fails here.
        request.getHeaders().forEach((name, header) -> header.getValues().forEach(value -> outgoing.header(name, value)));
        return Promise.promise(client.sendAsync(outgoing.build(), HttpResponse.BodyHandlers.ofByteArray())
                .handle((incoming, failure) -> {
                    if (failure != null) {
                        return new Response(Status.BAD_GATEWAY);
                    }
                    Response response = new Response(Status.valueOf(incoming.statusCode()));
                    incoming.headers().map().forEach((name, values) ->
                            values.forEach(value -> response.getHeaders().add(name, value)));
                    response.getEntity().setBytes(incoming.body());
                    return response;
                }));
    }
}
