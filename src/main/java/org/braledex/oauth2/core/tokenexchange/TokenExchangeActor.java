package org.braledex.oauth2.core.tokenexchange;

/**
 * Representation for an actor.
 * This will contain, basically, the TokenExchangeSubject
 * portion that is to be used as the actor.
 * The TokenExchangeSubject allows for more data to be present,
 * whereas this is used as the actor implicitly.
 *
 */
public interface TokenExchangeActor {

    /**
     * Get the actor's subject identifier for the token.
     *
     * @return The sub claim.
     */
    String getTokenSub();

    /**
     * Returns the ID and owner used in audit logging.
     *
     * @return The ID used to refer to this actor in audit logging.
     */
    String getAuditId();
}
