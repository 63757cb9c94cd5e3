// Stand-in for the maker's HTTP library: an outgoing request.
package org.braledex.http.protocol;

import java.net.URI;

/** An HTTP request. */
public final class Request {

    private final Headers headers = new Headers();
    private final Entity entity = new Entity(headers);
    private String method = "GET";
    private URI uri;

    /** Returns the method. */
    public String getMethod() {
        return method;
    }

    /** Sets the method. */
    public Request setMethod(String method) {
        this.method = method;
        return this;
    }

    /** Returns the URI. */
    public URI getUri() {
        return uri;
    }

    /** Sets the URI. */
    public Request setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /** Returns the headers. */
    public Headers getHeaders() {
        return headers;
    }

    /** Returns the body. */
    public Entity getEntity() {
        return entity;
    }
}
