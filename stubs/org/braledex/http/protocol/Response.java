// Stand-in for the maker's HTTP library: a response.
package org.braledex.http.protocol;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** An HTTP response. */
public final class Response implements AutoCloseable {

    private final Headers headers = new Headers();
    private final Entity entity = new Entity(headers);
    private final Status status;

    /** Creates a response with the status. */
    public Response(Status status) {
        this.status = status;
    }

    /** Returns a promise that has the response. */
    public static Promise<Response, NeverThrowsException> newResponsePromise(Response response) {
        return Promise.newResultPromise(response);
    }

    /** Returns the status. */
    public Status getStatus() {
        return status;
    }

    /** Returns the headers. */
    public Headers getHeaders() {
        return headers;
    }

    /** Returns the body. */
    public Entity getEntity() {
        return entity;
    }

    /** Releases the response; the body is held in memory, so nothing is left open. */
    @Override
    public void close() {
    }
}
