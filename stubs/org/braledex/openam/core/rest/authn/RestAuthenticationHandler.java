// Stand-in for the platform's REST authentication service. A tree is a list of callback types asked in
// turn: a NameCallback takes the user's name, a PollingWaitCallback is asked again until that user is
// approved or refused through this class; after the last callback the approved user is signed in. Each
// round that returns callbacks carries a new authId, and the one sent in is used up.
package org.braledex.openam.core.rest.authn;

import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.idm.AMIdentity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.session.Session;

/** Runs authentication trees for REST callers. */
@Singleton
public class RestAuthenticationHandler {

    private static final Map<String, List<String>> TREES = new ConcurrentHashMap<>();

    private final SessionService sessionService;
    private final Map<String, Progress> inProgress = new ConcurrentHashMap<>();
    private final Map<String, Map.Entry<AMIdentity, Integer>> approvals = new ConcurrentHashMap<>();
    private final Set<String> refusals = ConcurrentHashMap.newKeySet();

    /** Creates the handler, which signs users in through the session service. */
    @Inject
    public RestAuthenticationHandler(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /** Adds or replaces a tree that asks the given callback types in turn. */
    public static void addTree(String name, String... callbackTypes) {
        TREES.put(name, List.of(callbackTypes));
    }

    /** The names of the trees. */
    public static Set<String> getTreeNames() {
        return TREES.keySet();
    }

    /** Approves the pending authentication of the user at the given level. */
    public void approve(AMIdentity user, int authLevel) {
        approvals.put(user.getName(), Map.entry(user, authLevel));
    }

    /** Refuses the pending authentication of the named user. */
    public void refuse(String userName) {
        refusals.add(userName);
    }

    /**
     * Starts (no authId in the payload) or continues the tree named by the index value. On success the
     * request carries the principal's universal id and auth level as attributes.
     */
    public Response authenticate(HttpServletRequest request, HttpServletResponse response, JsonValue payload,
            String indexType, String indexValue, String sessionUpgradeSSOTokenId) throws RestAuthException {
        String authId = payload.get("authId").asString();
        if (authId == null) {
            List<String> tree = TREES.get(indexValue);
            if (tree == null) {
                return respond(Status.valueOf(400), JsonValue.object(JsonValue.field("code", 400),
                        JsonValue.field("message", "No such tree: " + indexValue)));
            }
            return askCallback(new Progress(tree), tree.get(0));
        }
        Progress progress = inProgress.remove(authId);
        if (progress == null) {
            throw new RestAuthException("Unknown or expired authId");
        }
        String callbackType = progress.tree.get(progress.step);
        if ("PollingWaitCallback".equals(callbackType)) {
            if (refusals.remove(progress.user)) {
                throw new RestAuthException("Authentication refused");
            } else if (!approvals.containsKey(progress.user)) {
                return askCallback(progress, callbackType);
            }
        } else if ("NameCallback".equals(callbackType)) {
            progress.user = payload.get("callbacks").stream()
                    .filter(callback -> callbackType.equals(callback.get("type").asString()))
                    .map(callback -> callback.get("input").get(0).get("value").asString())
                    .findFirst().orElseThrow(() -> new RestAuthException("No user name given"));
        }
        if (++progress.step < progress.tree.size()) {
            return askCallback(progress, progress.tree.get(progress.step));
        }
        Map.Entry<AMIdentity, Integer> approval = approvals.remove(String.valueOf(progress.user));
        if (approval == null) {
            throw new RestAuthException("User not approved");
        }
        Session session = sessionService.createSession(approval.getKey());
        session.setProperty("AuthLevel", approval.getValue().toString());
        session.setProperty("Service", indexValue);
        request.setAttribute("org.braledex.openam.auth.principalUid", approval.getKey().getUniversalId());
        request.setAttribute("org.braledex.openam.auth.authLevel", approval.getValue());
        return respond(Status.OK, JsonValue.object(JsonValue.field("tokenId", session.getID().toString()),
                JsonValue.field("successUrl", "/")));
    }

    private Response askCallback(Progress progress, String callbackType) {
        String authId = UUID.randomUUID().toString();
        inProgress.put(authId, progress);
        return respond(Status.OK, JsonValue.object(JsonValue.field("authId", authId),
                JsonValue.field("callbacks", JsonValue.array(JsonValue.object(
                        JsonValue.field("type", callbackType),
                        JsonValue.field("input", JsonValue.array(JsonValue.object(
                                JsonValue.field("name", "IDToken1"), JsonValue.field("value", "")))))))));
    }

    private Response respond(Status status, Map<String, Object> body) {
        Response response = new Response(status);
        try {
            response.getEntity().setJson(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return response;
    }

    private static final class Progress {
        private final List<String> tree;
        private int step;
        private String user;

        private Progress(List<String> tree) {
            this.tree = tree;
        }
    }
}
