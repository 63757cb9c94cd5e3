package org.braledex.oauth2.core.tokenexchange.mayact;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;

/**
 * Checks that a subject token's may_act claim lets the requesting client, and in delegation the actor, act
 * for the subject. The claim names the client in "client_id" and the actor in "sub", each a value or a list.
 */
public class MayActVerifier {

    /**
     * Checks that the may_act claim names the client.
     *
     * @param mayAct The subject token's may_act claim.
     * @param client The requesting client.
     * @throws UnauthorizedClientException If the claim is absent or does not name the client.
     */
    public void verifyImpersonationMayAct(JsonValue mayAct, ClientRegistration client)
            throws UnauthorizedClientException {
        if (mayAct == null || !names(mayAct.get("client_id"), client.getClientId())) {
            throw new UnauthorizedClientException("The subject token's may_act does not allow the client");
        }
    }

    /**
     * Checks that the may_act claim names the client and the actor.
     *
     * @param mayAct The subject token's may_act claim.
     * @param actorSub The actor token's subject.
     * @param client The requesting client.
     * @throws UnauthorizedClientException If the claim is absent or does not name both.
     */
    public void verifyDelegationMayAct(JsonValue mayAct, String actorSub, ClientRegistration client)
            throws UnauthorizedClientException {
        verifyImpersonationMayAct(mayAct, client);
        if (!names(mayAct.get("sub"), actorSub)) {
            throw new UnauthorizedClientException("The subject token's may_act does not allow the actor");
        }
    }

    private static boolean names(JsonValue value, String name) {
        return value.isList() ? value.asList().contains(name) : name.equals(value.asString());
    }
}
