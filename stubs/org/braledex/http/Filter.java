// Stand-in for the maker's HTTP library: something that acts on a request before the next handler.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Acts on a request, then passes it to the next handler. */
public interface Filter {

    /** Returns the response, usually the next handler's. */
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
