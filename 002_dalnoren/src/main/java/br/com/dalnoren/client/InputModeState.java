package br.com.dalnoren.client;

import java.util.HashSet;
import java.util.Set;

/** Press-triggered toggle for the skills input mode. */
public final class InputModeState {

    /**
     * Mode keys that are currently held. Auto-repeat presses of a held key do not toggle again.
     */
    private final Set<Integer> heldModeKeys = new HashSet<>();
    private boolean skills;

    public boolean skills() {
        return skills;
    }

    public void reset() {
        heldModeKeys.clear();
        skills = false;
    }

    /**
     * Applies one event and returns true only when a fresh press of a mode key (one not already held)
     * toggles the state.
     */
    public boolean input(int key, boolean mode, boolean press, boolean release) {
        if (!mode) return false;
        // Release is applied before press, so an event flagged as both still counts as a fresh
        // press.
        if (release) heldModeKeys.remove(key);
        if (press && heldModeKeys.add(key)) {
            skills = !skills;
            return true;
        }
        return false;
    }
}
