// Stand-in for the maker's HTTP library: a URI.
package org.braledex.http;

import java.net.URI;
import java.net.URISyntaxException;

/** A URI that can be read in parts. */
public final class MutableUri {

    private final URI uri;

    private MutableUri(URI uri) {
        this.uri = uri;
    }

    /** Parses the URI. */
    public static MutableUri uri(String uri) throws URISyntaxException {
        return new MutableUri(new URI(uri));
    }

    /** Returns the decoded fragment, or null. */
    public String getFragment() {
        return uri.getFragment();
    }
}
