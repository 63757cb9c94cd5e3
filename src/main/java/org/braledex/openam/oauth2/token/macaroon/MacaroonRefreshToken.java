/*
 * Gives a RefreshToken a macaroon view in the same way the access token wrapper does. The macaroon
 * is handled by the MacaroonToken base class, while each method here forwards to the wrapped
 * refresh token, so reads report its stored values and writes change it.
 */
package org.braledex.openam.oauth2.token.macaroon;

import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.macaroons.Macaroon;
import org.braledex.macaroons.SerializationFormat;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.RefreshToken;

final class MacaroonRefreshToken extends MacaroonToken<RefreshToken> implements RefreshToken {

    /**
     * Takes the macaroon from a supplier and gives the base class null in place of the unsatisfied
     * caveats.
     */
    MacaroonRefreshToken(Supplier<Macaroon> macaroon, RefreshToken wrappedToken, SerializationFormat format) {
        super(macaroon, null, wrappedToken, format);
    }

    /**
     * Wraps a ready macaroon in a supplier that returns it each time, and keeps the caveats the
     * caller found unsatisfied.
     */
    MacaroonRefreshToken(Macaroon macaroon, Set<Macaroon.Caveat> unsatisfiedCaveats, RefreshToken wrappedToken,
                SerializationFormat format) {
        super(() -> macaroon, unsatisfiedCaveats, wrappedToken, format);
    }

    @Override
    public String getClaims() {
        return wrappedToken.getClaims();
    }

    @Override
    public String getAuthenticationContextClassReference() {
        return wrappedToken.getAuthenticationContextClassReference();
    }

    @Override
    public String getTokenType() {
        return wrappedToken.getTokenType();
    }

    @Override
    public String getAuthModules() {
        return wrappedToken.getAuthModules();
    }

    @Override
    public String getOps() {
        return wrappedToken.getOps();
    }

    @Override
    public Grant getGrant() {
        return wrappedToken.getGrant();
    }

    /**
     * Writes into the wrapped refresh token, not into the macaroon.
     */
    @Override
    public void setField(String field, Object value) {
        wrappedToken.setField(field, value);
    }

    @Override
    public void setAct(JsonValue act) {
        wrappedToken.setAct(act);
    }

    @Override
    public JsonValue getAct() {
        return wrappedToken.getAct();
    }

    @Override
    public void setMayAct(JsonValue mayAct) {
        wrappedToken.setMayAct(mayAct);
    }

    @Override
    public String getSid() {
        return wrappedToken.getSid();
    }

    @Override
    public JsonValue getMayAct() {
        return wrappedToken.getMayAct();
    }
}
