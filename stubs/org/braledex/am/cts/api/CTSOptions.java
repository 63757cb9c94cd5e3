// Stand-in for the platform's core token store operation options.
package org.braledex.am.cts.api;

import org.braledex.util.Options;
import org.braledex.util.Options.Option;

/**
 * Options for core token store operations.
 */
public final class CTSOptions {

    /**
     * Only write if the stored token still has this ETag.
     */
    public static final Option<ETag> ETAG_ASSERT_OPTION = Option.withDefault(null);

    /**
     * Return the ETag of the token read or written.
     */
    public static final Option<ETag> ETAG_READ_OPTION = Option.withDefault(null);

    private CTSOptions() {
    }

    /**
     * Options holding one value.
     */
    public static <T> Options singleOption(Option<T> option, T value) {
        return Options.defaultOptions().set(option, value);
    }
}
