// Stand-in for the maker's utility library: unique id generation.
package org.braledex.util.generator;

import java.util.UUID;

/** Generates unique ids. */
public interface IdGenerator {

    /** Random UUIDs. */
    IdGenerator DEFAULT = () -> UUID.randomUUID().toString();

    /** A new unique id. */
    String generate();
}
