// Stand-in for the maker's HTTP library: a cookie to set on the user agent.
package org.braledex.http.protocol;

/** A cookie. */
public final class Cookie {
}
