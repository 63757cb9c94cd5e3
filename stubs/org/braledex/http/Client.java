// Stand-in for the maker's HTTP library: a client that sends requests through a handler.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Sends requests through a handler, in a new context. */
public final class Client {

    private final Handler handler;

    /** Creates a client over the handler. */
    public Client(Handler handler) {
        this.handler = handler;
    }

    /** Sends the request. */
    public Promise<Response, NeverThrowsException> send(Request request) {
        return handler.handle(new Context(), request);
    }
}
