// Stand-in for the maker's secrets library: a reference to a secret.
package org.braledex.secrets;

/** Gives a secret when asked. */
public final class SecretReference<T extends Secret> {

    private final T secret;

    private SecretReference(T secret) {
        this.secret = secret;
    }

    /** Returns a reference to a fixed secret. */
    public static <T extends Secret> SecretReference<T> constant(T secret) {
        return new SecretReference<>(secret);
    }

    /** Returns the secret. */
    public T get() {
        return secret;
    }
}
