// Stand-in for the maker's macaroon library serialisation formats, mapped onto jmacaroons.
package org.braledex.macaroons;

import com.github.nitram509.jmacaroons.MacaroonsSerializer;

/**
 * The text forms a macaroon can take.
 */
public enum SerializationFormat {
    V1(MacaroonsSerializer.V1),
    V2(MacaroonsSerializer.V2);

    final MacaroonsSerializer serializer;

    SerializationFormat(MacaroonsSerializer serializer) {
        this.serializer = serializer;
    }
}
