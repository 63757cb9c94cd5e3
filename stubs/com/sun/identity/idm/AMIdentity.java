// Stand-in for the platform's identity: a user or agent of a realm whose attributes are held in memory.
package com.sun.identity.idm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;

/** An identity, known by name and type in a realm; its universal id is "id=NAME,ou=TYPE,REALM_DN". */
public class AMIdentity {

    private static final Map<String, Map<String, Set<String>>> IDENTITIES = new ConcurrentHashMap<>();
    private static final List<Consumer<AMIdentity>> LISTENERS = new CopyOnWriteArrayList<>();

    private final String name;
    private final IdType type;
    private final String realmDN;

    /** Refers to the identity of the name and type in the realm (a DN or path); it need not exist. */
    public AMIdentity(SSOToken token, String name, IdType type, String realm, String amsdkdn) {
        this.name = name;
        this.type = type;
        this.realmDN = realmDN(realm);
    }

    /** Refers to the identity as above, named by name or universal id; the directory and wrapper are unused. */
    public AMIdentity(Object directory, SSOToken token, String id, IdType type, String realm,
            CoreWrapper coreWrapper) {
        this(token, id.startsWith("id=") ? CompoundIdentity.fromUniversalId(id).getIdentity() : id, type, realm, null);
    }

    /** Adds or replaces an identity of the realm with its attributes. */
    public static AMIdentity create(Realm realm, String name, IdType type, Map<String, Set<String>> attributes) {
        AMIdentity identity = new AMIdentity(null, name, type, realm.asDN(), null);
        IDENTITIES.put(identity.getUniversalId(), new ConcurrentHashMap<>(attributes));
        LISTENERS.forEach(listener -> listener.accept(identity));
        return identity;
    }

    /** Removes the identity from the store. */
    public void delete() {
        IDENTITIES.remove(getUniversalId());
        LISTENERS.forEach(listener -> listener.accept(this));
    }

    /** Tells the listener of each identity once its attributes are stored or it is deleted. */
    public static void addListener(Consumer<AMIdentity> listener) {
        LISTENERS.add(listener);
    }

    /** The name. */
    public String getName() {
        return name;
    }

    /** The realm as a DN. */
    public String getRealm() {
        return realmDN;
    }

    /** The universal id. */
    public String getUniversalId() {
        return "id=" + name + ",ou=" + type.getName() + "," + realmDN;
    }

    /** The directory name, which is the universal id. */
    public String getDN() {
        return getUniversalId();
    }

    /** Whether the identity exists and its status attribute "inetuserstatus" is not "Inactive". */
    public boolean isActive() throws IdRepoException, SSOException {
        return !"Inactive".equalsIgnoreCase(getAttribute("inetuserstatus").stream().findFirst().orElse(""));
    }

    /** The values of an attribute, empty when unset. */
    public Set<String> getAttribute(String attributeName) throws IdRepoException, SSOException {
        return getAttributes().getOrDefault(attributeName, Set.of());
    }

    /** All attributes. */
    public Map<String, Set<String>> getAttributes() throws IdRepoException, SSOException {
        Map<String, Set<String>> attributes = IDENTITIES.get(getUniversalId());
        if (attributes == null) {
            throw new IdRepoException("Identity not found: " + getUniversalId());
        }
        return attributes;
    }

    private static String realmDN(String realm) {
        try {
            return Realms.of(realm).asDN();
        } catch (RealmLookupException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
