/*
 * Loads the aura definitions once, when the class is first initialised, from a bundled JSON
 * resource using Gson. It checks every entry against the ability catalogue and fixed numeric
 * bounds, then exposes the result read-only by id. Any failure while reading, parsing or checking
 * becomes an IllegalStateException thrown from the static initialiser, so the class cannot be used
 * at all.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data-backed sustained-power contracts.
 */
public final class AuraDefinitions {
    public record Effect(String id, int amplifier) {}

    public record Aura(String id, double radius, double activationCost, double upkeep, int targetCap, double damage,
                       double healing, boolean cleanse, String shape, String trait,
                       List<Effect> enemies, List<Effect> allies) {
        /**
         * When this canonical constructor runs, List.copyOf makes both effect lists unmodifiable
         * and throws on a null list or a null element.
         */
        public Aura {
            enemies = List.copyOf(enemies);
            allies = List.copyOf(allies);
        }

        /**
         * For example, id "x" gives "lotm.skills.aura.x".
         */
        public String descriptionKey() {
            return "lotm.skills.aura." + id;
        }
    }

    private record Data(int schemaVersion, List<Aura> auras) {
    }

    /**
     * Built in file order and never changed afterwards. get and all only read it.
     */
    private static final Map<String, Aura> ALL = load();

    private static Map<String, Aura> load() {
        try (InputStream in = AuraDefinitions.class.getResourceAsStream(
            "/lotm/sustained-powers.json")) {
            // getResourceAsStream returns null when the resource is not on the classpath.
            if (in == null) {
                throw new IllegalStateException("missing_sustained_power_contracts");
            }
            Data data = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                Data.class);
            // Only schema version 1 is accepted. Any other value fails the whole load.
            if (data.schemaVersion() != 1) {
                throw new IllegalStateException("aura_schema");
            }
            Map<String, Aura> result = new LinkedHashMap<>();
            for (Aura a : data.auras()) {
                var ability = Catalog.INSTANCE.ability(a.id());
                // The ability must exist in the catalogue and its sequence level must be at least
                // 5. The numbers must be finite and inside these inclusive bounds. The put is
                // tested last, so a duplicate id fails even if the entry is otherwise valid.
                if (!Double.isFinite(a.radius()) || !Double.isFinite(a.upkeep())
                    || !Double.isFinite(a.activationCost()) || !Double.isFinite(a.damage())
                    || !Double.isFinite(a.healing()) || ability == null
                    || Catalog.INSTANCE.sequence(ability.sequenceId()).level() < 5
                    || a.radius() <= 0 || a.radius() > 12
                    || a.upkeep() <= 0 || a.upkeep() > 8
                    || a.activationCost() < 0 || a.activationCost() > 20
                    || a.targetCap() < 1 || a.targetCap() > 8
                    || a.damage() < 0 || a.damage() > 4
                    || a.healing() < 0 || a.healing() > 4
                    || a.enemies().size() > 3 || a.allies().size() > 3
                    || result.put(a.id(), a) != null) {
                    throw new IllegalStateException("invalid_aura:" + a.id());
                }
            }
            return Collections.unmodifiableMap(result);
        } catch (Exception e) {
            throw new IllegalStateException("invalid_sustained_power_catalogue", e);
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public static Aura get(String id) {
        return ALL.get(id);
    }

    public static Map<String, Aura> all() {
        return ALL;
    }

    private AuraDefinitions() {
    }
}
