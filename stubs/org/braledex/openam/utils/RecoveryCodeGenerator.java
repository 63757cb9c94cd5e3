// Stand-in for the platform's random code generator.
package org.braledex.openam.utils;

import org.braledex.openam.shared.security.ThreadLocalSecureRandom;

/** Generates random codes from an alphabet. */
public class RecoveryCodeGenerator {

    /** A random code of the given length. */
    public String generateCode(Alphabet alphabet, int length) {
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            code.append(alphabet.getChars().charAt(ThreadLocalSecureRandom.current().nextInt(alphabet.getChars().length())));
        }
        return code.toString();
    }
}
