// Stand-in for the platform's realm: a realm path ("/" or "/a/b"), equal by path.
package org.braledex.openam.core.realms;

/**
 * A realm, known by its path.
 */
public final class Realm {

    static final String ROOT_DN = "ou=services,dc=openam,dc=braledex,dc=org";

    private final String path;

    Realm(String path) {
        this.path = path;
    }

    /**
     * The root realm, which always exists.
     */
    public static Realm root() {
        return new Realm("/");
    }

    /**
     * The realm path, "/" for the root.
     */
    public String asPath() {
        return path;
    }

    /**
     * The path used in URLs: empty for the root, else the path.
     */
    public String asRoutingPath() {
        return "/".equals(path) ? "" : path;
    }

    /**
     * The realm as a directory name, innermost realm first.
     */
    public String asDN() {
        StringBuilder dn = new StringBuilder(ROOT_DN);
        for (String name : asRoutingPath().split("/")) {
            if (!name.isEmpty()) {
                dn.insert(0, "o=" + name + ",");
            }
        }
        return dn.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && ((Realm) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
