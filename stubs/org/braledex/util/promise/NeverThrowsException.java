// Stand-in for the maker's promise library: the error type of promises that never fail with a checked exception.
package org.braledex.util.promise;

/** Never thrown: marks a promise that has no checked failure. */
public final class NeverThrowsException extends RuntimeException {

    private NeverThrowsException() {
    }
}
