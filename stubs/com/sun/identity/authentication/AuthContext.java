// Stand-in for the platform's authentication context: its index types only.
package com.sun.identity.authentication;

import java.util.Locale;

/** An authentication in progress. */
public class AuthContext {

    /** What an authentication index names. */
    public enum IndexType {
        /** A module instance. */
        MODULE_INSTANCE,
        /** A service (an authentication tree). */
        SERVICE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
