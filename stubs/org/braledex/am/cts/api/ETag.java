// Stand-in for the platform's core token store ETag: the version a token was read at.
package org.braledex.am.cts.api;

/**
 * A stored token's version.
 */
public final class ETag {

    private final String value;

    private ETag(String value) {
        this.value = value;
    }

    /**
     * Asserts that the stored token has this version.
     */
    public static ETag assertEtag(String value) {
        return new ETag(value);
    }

    /**
     * Asks for the version without asserting one.
     */
    public static ETag emptyAssertion() {
        return new ETag(null);
    }

    /**
     * The version, or null for an empty assertion.
     */
    public String getValue() {
        return value;
    }
}
