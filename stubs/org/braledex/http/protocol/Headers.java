// Stand-in for the maker's HTTP library: a message's headers, names ignoring case.
package org.braledex.http.protocol;

import java.util.TreeMap;

/** The headers of a message by name, ignoring case. */
public final class Headers extends TreeMap<String, Header> {

    Headers() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** Adds a value to the header. */
    public Headers add(String name, String value) {
        computeIfAbsent(name, key -> new Header()).getValues().add(value);
        return this;
    }
}
