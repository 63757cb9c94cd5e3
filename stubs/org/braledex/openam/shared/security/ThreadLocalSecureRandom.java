// Stand-in for the platform's per-thread secure random source.
package org.braledex.openam.shared.security;

import java.security.SecureRandom;

/** A SecureRandom per thread. */
public final class ThreadLocalSecureRandom {

    private static final ThreadLocal<SecureRandom> RANDOM = ThreadLocal.withInitial(SecureRandom::new);

    private ThreadLocalSecureRandom() {
    }

    /** This thread's SecureRandom. */
    public static SecureRandom current() {
        return RANDOM.get();
    }

    /** Random bytes. */
    public static byte[] nextBytes(int length) {
        byte[] bytes = new byte[length];
        current().nextBytes(bytes);
        return bytes;
    }
}
