// Stand-in for the platform's compound identity: an identity's type and name as one subject string,
// "TYPE!NAME" (for example "user!demo").
package com.sun.identity.idm;

import java.util.Locale;

/** An identity's type and name, apart from any realm. */
public final class CompoundIdentity {

    private final IdType type;
    private final String name;

    private CompoundIdentity(IdType type, String name) {
        this.type = type;
        this.name = name;
    }

    /** Parses a universal id, "id=NAME,ou=TYPE,REALM_DN". */
    public static CompoundIdentity fromUniversalId(String universalId) {
        String[] parts = universalId.split(",", 3);
        if (parts.length < 3 || !parts[0].startsWith("id=") || !parts[1].startsWith("ou=")) {
            throw new IllegalArgumentException("Not a universal id: " + universalId);
        }
        return new CompoundIdentity(type(parts[1].substring(3)), parts[0].substring(3));
    }

    /** Parses a subject: a compound identity, a universal id, or else a user's name. */
    public static CompoundIdentity getCompoundIdentity(String sub, String realm) {
        if (sub.startsWith("id=")) {
            return fromUniversalId(sub);
        }
        int separator = sub.indexOf('!');
        return separator < 0
                ? new CompoundIdentity(IdType.USER, sub)
                : new CompoundIdentity(type(sub.substring(0, separator)), sub.substring(separator + 1));
    }

    /** The subject string, "TYPE!NAME". */
    public String asCompoundIdentity() {
        return type.getName() + "!" + name;
    }

    /** The identity's name. */
    public String getIdentity() {
        return name;
    }

    /** The universal id of this identity in the realm (a path or DN). */
    public String getUniversalId(String realm) {
        return asAMIdentity(realm).getUniversalId();
    }

    /** This identity in the realm (a path or DN). */
    public AMIdentity asAMIdentity(String realm) {
        return new AMIdentity(null, name, type, realm, null);
    }

    private static IdType type(String name) {
        return IdType.valueOf(name.toUpperCase(Locale.ROOT));
    }
}
