// Stand-in for the maker's utility library: marks members widened for tests.
package org.braledex.util.annotations;

import java.lang.annotation.Documented;

/** Marks a member whose visibility is wider than needed, for tests. */
@Documented
public @interface VisibleForTesting {
}
