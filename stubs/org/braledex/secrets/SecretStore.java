// Stand-in for the maker's secrets library: a source of secrets.
package org.braledex.secrets;

import java.util.stream.Stream;

/** Gives the secrets it holds for a purpose. */
public interface SecretStore<T extends Secret> {

    /** Returns the valid secrets of the purpose's type, the active one first. */
    <S extends T> Stream<S> getValid(Purpose<S> purpose);
}
