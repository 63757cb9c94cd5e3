// Stand-in for the maker's HTTP library: one header and its values.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.List;

/** The values of one header. */
public final class Header {

    private final List<String> values = new ArrayList<>();

    /** Returns the values. */
    public List<String> getValues() {
        return values;
    }

    /** Returns the first value, or null. */
    public String getFirstValue() {
        return values.isEmpty() ? null : values.get(0);
    }
}
