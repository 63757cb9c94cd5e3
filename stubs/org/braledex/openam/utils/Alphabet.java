// Stand-in for the platform's code alphabets.
package org.braledex.openam.utils;

/** Character sets for generated codes. */
public enum Alphabet {
    /** Upper-case letters and digits without look-alikes (0/O, 1/I) and vowels, for codes users type. */
    DEVICE_CODE("BCDFGHJKLMNPQRSTVWXZ23456789");

    private final String chars;

    Alphabet(String chars) {
        this.chars = chars;
    }

    /** The characters. */
    public String getChars() {
        return chars;
    }
}
