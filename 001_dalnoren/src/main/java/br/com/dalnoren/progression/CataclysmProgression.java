/*
 * Loads the bundled cataclysm progression JSON and parses it into one sequence-4 entry, rejecting
 * any entry that does not match a fixed shape; the resource is read again on every call.
 */
package br.com.dalnoren.progression;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CataclysmProgression {
    public static byte[] bytes() {
        try (var in = CataclysmProgression.class.getResourceAsStream("/lotm/cataclysm-progression.json")) {
            if (in == null) throw new IllegalStateException("cataclysm_progression_missing");
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
    /**
     * Accepts the entry only when its id is tyrant_4 and it has 4 ingredients, 3 abilities, 3
     * ritual options and 4 acting sources; any other shape throws.
     */
    public static DemigodProgression.Entry entry() {
        var value = new Gson().fromJson(new String(bytes(), StandardCharsets.UTF_8), DemigodProgression.Entry.class);
        if (value.sequenceId().equals("tyrant_4") && value.ingredients().size() == 4 && value.abilityIds().size() == 3 && value.rituals().size() == 3 && value.acting().size() == 4) return value;
        throw new IllegalArgumentException("cataclysm_progression_contract");
    }
    private CataclysmProgression() {}
}
