// Stand-in for the platform's HTTP client handler factory.
package org.braledex.openam.http;

import org.braledex.http.Handler;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.util.Options;

/** Creates HTTP client handlers. */
public class CloseableHttpClientHandlerFactory {

    /** A handler over a new HTTP client set up by the options. */
    public Handler create(Options options) {
        return new HttpClientHandler(options);
    }
}
