// Stand-in for the platform's realm lookup: realms exist once created here; the root always exists.
package org.braledex.openam.core.realms;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds realms by path or directory name.
 */
public final class Realms {

    private static final Set<String> PATHS = ConcurrentHashMap.newKeySet();

    private Realms() {
    }

    /**
     * Creates a realm (and its parents) so that later lookups find it.
     */
    public static Realm create(String realm) {
        String path = normalise(realm);
        for (int end = path.indexOf('/', 1); end > 0; end = path.indexOf('/', end + 1)) {
            PATHS.add(path.substring(0, end));
        }
        PATHS.add(path);
        return new Realm(path);
    }

    /**
     * Looks up an existing realm by path ("/sub", "sub", "/sub/") or directory name.
     */
    public static Realm of(String realm) throws RealmLookupException {
        String path = realm == null ? null : normalise(realm);
        if (path == null || !path.equals("/") && !PATHS.contains(path)) {
            throw new RealmLookupException("Realm not found: " + realm);
        }
        return new Realm(path);
    }

    private static String normalise(String realm) {
        String path = realm;
        if (realm.contains("=")) {
            path = "";
            for (String rdn : realm.split(",")) {
                if (rdn.startsWith("o=")) {
                    path = "/" + rdn.substring(2) + path;
                }
            }
        }
        path = ("/" + path).replaceAll("/+", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
