/*
 * Collects callbacks to run after an attempt to save the owning grant set. saveSucceeded runs
 * every success callback in the order they were added and then marks the grant set as saved.
 * saveFailed runs only the failure callbacks and leaves the grant set unmarked.
 */
package org.braledex.openam.oauth2.token.grantset;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to manage save lifecycle hooks.
 */
class LifeCycleHooks {

    private final GrantSet grantSet;
    private final List<Runnable> saveSuccessCallbacks;
    private final List<Runnable> saveFailureCallbacks;

    LifeCycleHooks(GrantSet grantSet) {
        this.grantSet = grantSet;
        this.saveSuccessCallbacks = new ArrayList<>();
        this.saveFailureCallbacks = new ArrayList<>();
    }

    public List<Runnable> getSaveSuccessCallbacks() {
        return saveSuccessCallbacks;
    }

    public List<Runnable> getSaveFailureCallbacks() {
        return saveFailureCallbacks;
    }

    void addSaveSuccessCallback(Runnable callback) {
        saveSuccessCallbacks.add(callback);
    }

    void addSaveFailureCallback(Runnable callback) {
        saveFailureCallbacks.add(callback);
    }

    void saveSucceeded() {
        // forEach stops at the first callback that throws, so any callbacks after it are skipped
        // and markAsSaved is never reached.
        saveSuccessCallbacks.forEach(Runnable::run);
        grantSet.markAsSaved();
    }

    void saveFailed() {
        saveFailureCallbacks.forEach(Runnable::run);
    }

}
