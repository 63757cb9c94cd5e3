// Stand-in for the maker's request context: the opaque context a call runs in.
package org.braledex.services.context;

/** The context of a request, passed through to the calls it makes. */
public class Context {
}
