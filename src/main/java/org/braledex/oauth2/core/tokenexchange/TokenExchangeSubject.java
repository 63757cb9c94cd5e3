package org.braledex.oauth2.core.tokenexchange;

/**
 * The representation of a subject used to retrieve the new token.
 *
 */
public interface TokenExchangeSubject<T extends ExchangeableToken> {

    /**
     * Returns the token itself for further use, such as the act claim
     * for delegation.
     *
     * @return The subject's token.
     */
    T token();

    /**
     * Returns the ID and owner used in audit logging.
     *
     * @return The ID used to refer to this subject in audit logging.
     */
    String getAuditId();

    /**
     * Returns the subject identifier of the token, used as the sub claim.
     *
     * @return The sub claim.
     */
    String getTokenSub();
}
