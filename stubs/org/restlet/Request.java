// Stand-in for the Restlet framework's request (not served by Maven Central): the members the module calls.
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.data.ClientInfo;

/** An incoming request as the host's web framework hands it on. */
public class Request {

    private final ClientInfo clientInfo = new ClientInfo();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    /** Returns the request this thread serves: none, as no web framework runs here. */
    public static Request getCurrent() {
        return null;
    }

    /** Returns what is known of the client. */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /** Returns the attributes the host attached. */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
