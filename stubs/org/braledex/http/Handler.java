// Stand-in for the maker's HTTP library: something that answers requests.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Answers a request with a response. */
public interface Handler {

    /** Returns the response to the request. */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
