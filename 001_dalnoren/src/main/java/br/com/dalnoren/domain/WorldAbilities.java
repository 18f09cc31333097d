/*
 * Builds a fixed catalog of world abilities. Per-pathway entries come from the occult policy
 * ranks, and hand-listed extras are added after them. The catalog is indexed by id, with duplicate
 * ids failing class initialisation. Lookups filter the catalog by the character's current sequence
 * and revamp revision. Older per-action spirit abilities are redirected to their pathway's single
 * spirit_world entry, and they still count as acquired when the rank has been reached.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.revamp.RevampModules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorldAbilities {
    public record Entry(String id, String sequenceId, String action, double cost, int cooldownTicks) {
        /**
         * Picks a translation key by action prefix: "door_trick_next" gives
         * "lotm.door.door_trick_next", "scribe_next" gives "lotm.scribe.scribe_next", and anything
         * else falls under "lotm.journal.world.".
         */
        public String name() {
            return action.startsWith("door_")
                    ? "lotm.door." + action
                    : action.startsWith("scribe_")
                    ? "lotm.scribe." + action
                    : "lotm.journal.world." + action;
        }

        public String description() {
            return action.startsWith("door_")
                    ? "lotm.door." + action + ".help"
                    : action.startsWith("scribe_")
                    ? "lotm.scribe." + action + ".help"
                    : "lotm.journal.world." + action + ".help";
        }
    }

    private static final List<Entry> ALL = build();
    /**
     * Must stay below ALL: static fields initialise in textual order, and index() reads ALL.
     */
    private static final Map<String, Entry> BY_ID = index();

    private static Map<String, Entry> index() {
        var result = new HashMap<String, Entry>();
        for (var entry : ALL)
            if (result.put(entry.id(), entry) != null)
                throw new IllegalStateException("Duplicate world ability " + entry.id());
        return Map.copyOf(result);
    }

    private static void add(
            List<Entry> list,
            String path,
            int rank,
            String action,
            double cost,
            int cooldown) {
        // Ranks outside 5..9 drop the entry without notice. For path "door", rank 6 and action
        // "scribe_next", the id is "door_6_world_scribe_next" and the sequence is "door_6".
        if (rank >= 5 && rank <= 9)
            list.add(new Entry(
                    path + "_" + rank + "_world_" + action,
                    path + "_" + rank,
                    action,
                    cost,
                    cooldown));
    }

    private static List<Entry> build() {
        var list = new ArrayList<Entry>();
        // Sorting by path key fixes the list order, which canonicalSpirit relies on through
        // findFirst.
        OccultPolicy.PATHS.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(row -> {
                    var a = row.getValue();
                    var path = row.getKey();
                    // The largest rank number is the earliest sequence, so spirit_world unlocks as
                    // soon as any one of sight, immersion or soul attack does.
                    add(
                            list,
                            path,
                            Math.max(a.sight(), Math.max(a.immersion(), a.soulAttack())),
                            "spirit_world",
                            12,
                            0);
                    add(list, path, a.sight(), "sight", 4, 0);
                    add(list, path, a.immersion(), "immerse", 12, 0);
                    add(list, path, a.immersion(), "inspect", 8, 0);
                    add(list, path, a.soulAttack(), "soul_attack", 16, 160);
                    add(list, path, a.possession(), "possess", 20, 0);
                    // Exit is only added when sight or immersion is within the playable ranks, at
                    // the earlier of the two.
                    if (a.sight() >= 5 || a.immersion() >= 5)
                        add(
                                list,
                                path,
                                Math.max(a.sight(), a.immersion()),
                                "exit",
                                0,
                                0);
                });
        add(list, "darkness", 9, "rest", 0, 0);
        add(list, "darkness", 9, "vigor", 6, 0);
        add(list, "darkness", 9, "nightvision", 0, 0);
        add(list, "chained", 8, "end_frenzy", 0, 0);
        add(list, "chained", 7, "end_werewolf", 0, 0);
        add(list, "chained", 7, "wolf_defend", 0, 0);
        add(list, "chained", 7, "wolf_attack", 0, 0);
        add(list, "paragon", 7, "artifact_workshop", 0, 0);
        add(list, "door", 6, "scribe_next", 0, 0);
        add(list, "door", 6, "scribe_discard", 0, 0);
        add(list, "door", 8, "door_trick_next", 0, 0);
        add(list, "door", 5, "door_anchor_next", 0, 0);
        add(list, "door", 5, "door_anchor_mark", 8, 0);
        return List.copyOf(list);
    }

    public static Entry get(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static List<Entry> available(CharacterState state) {
        // The state must be non-null; a character with no current sequence sees nothing.
        var s = state.currentSequence();
        return s == null
                ? List.of()
                : ALL.stream()
                .filter(e -> {
                    // Legacy spirit-world actions are folded into the single spirit_world entry.
                    if (Set.of(
                                    "sight",
                                    "immerse",
                                    "inspect",
                                    "soul_attack",
                                    "possess",
                                    "exit")
                            .contains(e.action()))
                        return false;
                    // Revision gates are cumulative, so a higher revision hides every group a
                    // lower one does. At 11 and above, entries whose canonical id differs from
                    // their own are hidden as superseded.
                    if (state.revampRevision() >= 11
                            && (!RevampModules.canonical(state, e.id()).equals(e.id())
                            || e.action().equals("exit")
                            && Set.of("hermit", "door")
                            .contains(s.pathwayId())
                            && s.level() > 5)) return false;
                    if (state.revampRevision() >= 7
                            && Set.of("sight", "exit")
                            .contains(e.action())
                            && Set.of("fool", "sun")
                            .contains(e.id().split("_")[0])) return false;
                    if (state.revampRevision() >= 2
                            && Set.of("door_anchor_next", "door_anchor_mark").contains(e.action())) return false;
                    if (state.revampRevision() >= 4 && e.action().equals("artifact_workshop")) return false;
                    // The final test lets a character keep earlier abilities of its own pathway. A
                    // door_5 character sees door_6 entries, but a door_6 character does not see
                    // door_5 ones.
                    var origin = Catalog.INSTANCE.sequence(e.sequenceId());
                    return origin.pathwayId().equals(s.pathwayId()) && s.level() <= origin.level();
                })
                .toList();
    }

    public static String canonicalSpirit(CharacterState state, String id) {
        var entry = get(id);
        var seq = state.currentSequence();
        // Returns the id unchanged for unknown or non-legacy ids, or when the character has no
        // sequence.
        if (!legacySpirit(entry) || seq == null) return id;
        var origin = Catalog.INSTANCE.sequence(entry.sequenceId());
        if (origin == null
                || !origin.pathwayId().equals(seq.pathwayId())
                || seq.level() > origin.level()) return id;
        // Chooses the first spirit_world entry of the current pathway in build order, falling back
        // to the given id.
        return ALL.stream()
                .filter(e -> e.action().equals("spirit_world")
                        && Catalog.INSTANCE.sequence(e.sequenceId()).pathwayId().equals(seq.pathwayId()))
                .map(Entry::id)
                .findFirst()
                .orElse(id);
    }

    public static boolean acquired(CharacterState state, String id) {
        // Legacy spirit ids are hidden from available yet still count as acquired once the pathway
        // matches and the rank is reached.
        if (available(state).stream().anyMatch(e -> e.id().equals(id))) return true;
        var entry = get(id);
        var seq = state.currentSequence();
        if (entry == null || seq == null || !legacySpirit(entry)) return false;
        var origin = Catalog.INSTANCE.sequence(entry.sequenceId());
        return origin != null
                && origin.pathwayId().equals(seq.pathwayId())
                && seq.level() <= origin.level();
    }

    public static boolean legacySpirit(Entry e) {
        return e != null
                && Set.of("sight", "immerse", "inspect", "soul_attack", "possess", "exit")
                .contains(e.action());
    }

    private WorldAbilities() {}
}
