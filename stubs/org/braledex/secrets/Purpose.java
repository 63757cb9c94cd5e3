// Stand-in for the maker's secrets library: what a secret is used for.
package org.braledex.secrets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A purpose: a label, the type of secret it needs, and constraints on that secret. */
public final class Purpose<T extends Secret> {

    private final String label;
    private final Class<T> secretType;
    private final List<SecretConstraint> constraints;

    private Purpose(String label, Class<T> secretType, List<SecretConstraint> constraints) {
        this.label = label;
        this.secretType = secretType;
        this.constraints = constraints;
    }

    /** Returns a purpose without constraints. */
    public static <T extends Secret> Purpose<T> purpose(String label, Class<T> secretType) {
        return new Purpose<>(label, secretType, List.of());
    }

    /** Returns the label. */
    public String getLabel() {
        return label;
    }

    /** Returns the type of secret. */
    public Class<T> getSecretType() {
        return secretType;
    }

    /** Returns this purpose with further constraints. */
    public Purpose<T> withConstraints(SecretConstraint... more) {
        List<SecretConstraint> all = new ArrayList<>(constraints);
        all.addAll(Arrays.asList(more));
        return new Purpose<>(label, secretType, all);
    }

    /** Returns whether the secret is of the type and meets every constraint. */
    boolean accepts(Secret secret) {
        return secretType.isInstance(secret) && constraints.stream().allMatch(c -> c.isSatisfiedBy(secret));
    }

    @Override
    public String toString() {
        return label;
    }
}
