// Stand-in for the maker's secrets library: a password-like secret.
package org.braledex.secrets;

import java.util.function.Function;

/** A secret held as characters. */
public final class GenericSecret extends Secret {

    private final char[] secret;

    private GenericSecret(char[] secret) {
        super("password");
        this.secret = secret.clone();
    }

    /** Returns a secret holding a copy of the password. */
    public static GenericSecret password(char[] password) {
        return new GenericSecret(password);
    }

    /** Applies the function to the secret as a string. */
    public <R> R revealAsUtf8(Function<String, R> function) {
        return function.apply(new String(secret));
    }
}
