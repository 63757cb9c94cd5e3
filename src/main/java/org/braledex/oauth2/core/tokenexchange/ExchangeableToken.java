package org.braledex.oauth2.core.tokenexchange;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.ServerException;

/**
 * Represents a token type that can be represented as a
 * Subject, including the building blocks for identification (e.g., sub and act).
 */
public interface ExchangeableToken {

    /**
     * Sets the value of the may_act claim.
     *
     * @param mayAct The may_act claim.
     * @throws ServerException  Catch-all server problem.
     */
    void setMayAct(JsonValue mayAct) throws ServerException;

    /**
     * Returns the value of the may_act claim.
     *
     * @return The may_act claim.
     */
    JsonValue getMayAct();

    /**
     * Returns the value of the act claim.
     *
     * @return The act claim.
     */
    JsonValue getAct();

    /**
     * Sets the act claim on this token.
     *
     * @param act The act claim.
     * @throws ServerException Catch-all server problem.
     */
    void setAct(JsonValue act) throws ServerException;

    /**
     * Gets a JSON field from the token.
     *
     * @param field The field to read.
     * @return The field content.
     */
    JsonValue getField(String field);

}
