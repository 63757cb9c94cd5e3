// Stand-in for the platform's directory name helpers.
package com.sun.identity.common;

/** Directory name helpers. */
public final class DNUtils {

    private DNUtils() {
    }

    /** The value of a DN's first component ("uid=demo,ou=people" gives "demo"); a plain name is returned as is. */
    public static String DNtoName(String dn) {
        if (dn == null || !dn.contains("=")) {
            return dn;
        }
        String first = dn.split(",", 2)[0];
        return first.substring(first.indexOf('=') + 1).trim();
    }
}
