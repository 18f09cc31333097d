/*
 * Loads a bundled JSON design resource once, during class initialization, validates it, and
 * exposes its modules by id and its migration rows. load checks the schema version and the exact
 * module and migration counts. It also checks that module ids are unique and well formed,
 * sequences fall from 5 to 9, operations are not blank, migration indexes run 1, 2, 3 in order,
 * and each domain has an exact row total. Any failure, including a missing resource or a parse
 * error, ends as an IllegalStateException, which fails class initialization. index then builds a
 * read-only id map in resource order.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sequence 5-9 revamp specification, loaded and validated from the bundled design resource.
 */
public final class RevampDesign {
    public record Module(String id, String name, String pathway, int sequence, String kind, int sourceLine,
            String operation, String costProposal, String windowProposal, String limits, String visual,
            String counterplay, String evolution, String lore) {
    }

    public record Migration(int index, String category, String pathway, String pathwayName, String domain,
            int sequence, String oldId, String decision, List<String> targets, String destinationText,
            String reason, List<String> deferred, String deferredNotes, int sourceLine) {
    }

    private record Data(int schemaVersion, String designRevision, String sourceSha256,
            List<Module> modules, List<Migration> migrations) {
    }

    /**
     * Static fields initialize in textual order, so DATA must stay above MODULES because index
     * reads it.
     */
    private static final Data DATA = load();
    private static final Map<String, Module> MODULES = index();

    private static Data load() {
        try (InputStream in = RevampDesign.class.getResourceAsStream("/lotm/revamp-design.json")) {
            if (in == null) {
                throw new IllegalStateException("Missing revamp specification");
            }
            Data data = new Gson().fromJson(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8), Data.class);
            if (data.schemaVersion() != 1 || data.modules().size() != 331 || data.migrations().size() != 1_634) {
                throw new IllegalArgumentException("Incomplete revamp specification");
            }
            HashSet<String> modules = new HashSet<>();
            for (Module module : data.modules()) {
                if (!modules.add(module.id()) || !module.id().matches("revamp_[a-z0-9_]+")
                        || module.sequence() < 5 || module.sequence() > 9 || module.operation().isBlank()) {
                    throw new IllegalArgumentException("Invalid module " + module.id());
                }
            }

            // The pre-increment means the first row must have index 1, and each later row must be
            // exactly one higher.
            int expected = 0;
            HashMap<String, Integer> domains = new HashMap<>();
            for (Migration row : data.migrations()) {
                if (row.index() != ++expected || row.oldId() == null
                        || !Set.of("player", "control", "reference", "npc").contains(row.domain())) {
                    throw new IllegalArgumentException("Invalid migration row");
                }
                domains.merge(row.domain(), 1, Integer::sum);
            }
            // These totals sum to 745 + 78 + 599 + 212 = 1,634, matching the migration count
            // checked above.
            if (!domains.equals(Map.of("player", 745, "control", 78, "reference", 599, "npc", 212))) {
                throw new IllegalArgumentException("Migration namespaces changed");
            }
            return data;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid revamp specification", exception);
        }
    }

    private static Map<String, Module> index() {
        LinkedHashMap<String, Module> values = new LinkedHashMap<>();
        for (Module module : DATA.modules()) {
            // Duplicate ids cannot overwrite one another here, since load has already rejected
            // them.
            values.put(module.id(), module);
        }
        return Collections.unmodifiableMap(values);
    }

    public static Collection<Module> modules() {
        // Returns a view of the unmodifiable map, so callers cannot change it.
        return MODULES.values();
    }

    public static Module module(String id) {
        // An unknown id returns null.
        return MODULES.get(id);
    }

    public static List<Migration> migrations() {
        // Each call returns a new unmodifiable list.
        return List.copyOf(DATA.migrations());
    }

    public static String sourceHash() {
        return DATA.sourceSha256();
    }

    private RevampDesign() {
    }
}
