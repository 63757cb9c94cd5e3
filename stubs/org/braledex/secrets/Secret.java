// Stand-in for the maker's secrets library: a secret with a stable id.
package org.braledex.secrets;

/** A secret. */
public abstract class Secret {

    private final String stableId;

    /** Creates a secret with the id. */
    protected Secret(String stableId) {
        this.stableId = stableId;
    }

    /** Returns the id that names this secret across restarts. */
    public String getStableId() {
        return stableId;
    }
}
