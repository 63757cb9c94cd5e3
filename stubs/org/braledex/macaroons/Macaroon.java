// Stand-in for the maker's macaroon library: a mutable macaroon over jmacaroons, which does the crypto and the formats.
package org.braledex.macaroons;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.github.nitram509.jmacaroons.CaveatPacket;
import com.github.nitram509.jmacaroons.MacaroonsBuilder;
import com.github.nitram509.jmacaroons.MacaroonsVerifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;

/**
 * A macaroon: an identifier bound by an HMAC chain to the caveats added to it.
 */
public final class Macaroon {

    private com.github.nitram509.jmacaroons.Macaroon macaroon;

    private Macaroon(com.github.nitram509.jmacaroons.Macaroon macaroon) {
        this.macaroon = macaroon;
    }

    /**
     * Creates a macaroon for the identifier, keyed with the secret.
     */
    public static Macaroon create(String location, byte[] key, String identifier) {
        return new Macaroon(MacaroonsBuilder.create(location, key, identifier));
    }

    /**
     * Reads a macaroon in the given format.
     *
     * @throws IllegalArgumentException if the value is not a macaroon in that format
     */
    public static Macaroon deserialize(SerializationFormat format, String value) {
        try {
            return new Macaroon(format.serializer.deserialize(value));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a " + format + " macaroon", e);
        }
    }

    /**
     * Writes the macaroon in the given format.
     */
    public String serialize(SerializationFormat format) {
        return macaroon.serialize(format.serializer);
    }

    /**
     * The identifier.
     */
    public String getIdentifier() {
        return macaroon.identifier;
    }

    /**
     * Whether the signature chain is valid for the key; first-party caveats are left to the caller.
     */
    public boolean isValid(byte[] key) {
        return new MacaroonsVerifier(macaroon).satisfyGeneral(caveat -> true).isValid(key);
    }

    /**
     * The caveats that need no discharge macaroon, in order.
     */
    public Stream<Caveat> getFirstPartyCaveats() {
        List<Caveat> caveats = new ArrayList<>();
        Caveat pending = null;
        for (CaveatPacket packet : macaroon.caveatPackets) {
            if (packet.getType() == CaveatPacket.Type.cid) {
                if (pending != null) {
                    caveats.add(pending);
                }
                pending = new Caveat(packet.getRawValue());
            } else if (packet.getType() == CaveatPacket.Type.vid) {
                pending = null;
            }
        }
        if (pending != null) {
            caveats.add(pending);
        }
        return caveats.stream();
    }

    /**
     * Adds a first-party caveat.
     */
    public Macaroon addFirstPartyCaveat(String caveat) {
        macaroon = MacaroonsBuilder.modify(macaroon).add_first_party_caveat(caveat).getMacaroon();
        return this;
    }

    /**
     * Adds a first-party caveat given as UTF-8 bytes.
     */
    public Macaroon addFirstPartyCaveat(byte[] caveat) {
        return addFirstPartyCaveat(new String(caveat, UTF_8));
    }

    /**
     * Adds a first-party caveat given as JSON.
     */
    public Macaroon addFirstPartyCaveat(JsonValue caveat) {
        return addFirstPartyCaveat(caveat.toString());
    }

    /**
     * Adds a caveat that a discharge macaroon from the location must satisfy.
     */
    public Macaroon addThirdPartyCaveat(String location, byte[] key, byte[] caveat) {
        macaroon = MacaroonsBuilder.modify(macaroon).add_third_party_caveat(location,
                Base64.getEncoder().encodeToString(key), new String(caveat, UTF_8)).getMacaroon();
        return this;
    }

    /**
     * A caveat of a macaroon.
     */
    public static final class Caveat {

        private final byte[] identifier;

        Caveat(byte[] identifier) {
            this.identifier = identifier;
        }

        /**
         * The caveat's content.
         */
        public byte[] getIdentifier() {
            return identifier.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Caveat && Arrays.equals(((Caveat) other).identifier, identifier);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(identifier);
        }
    }
}
