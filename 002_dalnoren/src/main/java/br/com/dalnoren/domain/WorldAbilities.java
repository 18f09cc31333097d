/*
 * Builds one immutable table of spirit-world and pathway abilities from occult access ranks plus
 * hand-written extras, then answers which ones a character holds. build() fills ALL once, and
 * every query scans ALL in its built order. available applies revamp-revision gates and a
 * same-pathway, reached-rank test, and it excludes the six legacy spirit actions. acquired counts
 * those legacy actions separately, and canonicalSpirit maps them to the pathway's spirit_world
 * entry.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.revamp.RevampModules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Spiritual-world and other pathway powers unlocked by sequence rank. */
public final class WorldAbilities {

	public record Entry(String id, String sequenceId, String action, double cost, int cooldownTicks) {

		/**
		 * The key prefix is chosen by action: door_ and scribe_ actions each get their own
		 * namespace, and all other actions fall under lotm.journal.world.
		 */
		public String name() {
			return action.startsWith("door_") ? "lotm.door." + action
					: action.startsWith("scribe_") ? "lotm.scribe." + action : "lotm.journal.world." + action;
		}

		public String description() {
			return action.startsWith("door_") ? "lotm.door." + action + ".help"
					: action.startsWith("scribe_") ? "lotm.scribe." + action + ".help"
							: "lotm.journal.world." + action + ".help";
		}
	}

	private static final List<Entry> ALL = build();

	/**
	 * Ranks outside 5..9 add nothing. Example: path fool, rank 9, action sight gives id
	 * fool_9_world_sight and sequenceId fool_9.
	 */
	private static void add(List<Entry> list, String path, int rank, String action, double cost, int cooldown) {
		if (rank >= 5 && rank <= 9)
			list.add(new Entry(path + "_" + rank + "_world_" + action, path + "_" + rank, action, cost, cooldown));
	}

	private static List<Entry> build() {
		ArrayList<Entry> list = new ArrayList<>();
		// Sorting by key gives ALL a stable order, which the first-match search in canonicalSpirit
		// relies on.
		OccultPolicy.PATHS.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(row -> {
			OccultPolicy.Access a = row.getValue();
			String p = row.getKey();
			// Uses the highest of the three ranks, so sight 9, immersion 7 and soul attack 5 give
			// rank 9.
			add(list, p, Math.max(a.sight(), Math.max(a.immersion(), a.soulAttack())), "spirit_world", 12, 0);
			add(list, p, a.sight(), "sight", 4, 0);
			add(list, p, a.immersion(), "immerse", 12, 0);
			add(list, p, a.immersion(), "inspect", 8, 0);
			add(list, p, a.soulAttack(), "soul_attack", 16, 160);
			add(list, p, a.possession(), "possess", 20, 0);
			// exit needs sight or immersion of at least 5, then takes the larger of the two.
			if (a.sight() >= 5 || a.immersion() >= 5)
				add(list, p, Math.max(a.sight(), a.immersion()), "exit", 0, 0);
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
		return ALL.stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
	}

	public static List<Entry> available(CharacterState state) {
		Catalog.Sequence current = state.currentSequence();
		if (current == null)
			return List.of();
		return ALL.stream().filter(e -> {
			// Legacy spirit actions are always rejected here; acquired counts them separately.
			if (Set.of("sight", "immerse", "inspect", "soul_attack", "possess", "exit").contains(e.action()))
				return false;
			// From revision 11, entries that RevampModules maps to another id are hidden.
			if (state.revampRevision() >= 11 && (!RevampModules.canonical(state, e.id()).equals(e.id())
					|| e.action().equals("exit") && Set.of("hermit", "door").contains(current.pathwayId())
							&& current.level() > 5))
				return false;
			if (state.revampRevision() >= 7 && Set.of("sight", "exit").contains(e.action())
					&& Set.of("fool", "sun").contains(e.id().split("_")[0]))
				return false;
			// Anchor actions are hidden from revision 2, and the workshop from revision 4.
			if (state.revampRevision() >= 2
					&& Set.of("door_anchor_next", "door_anchor_mark").contains(e.action()))
				return false;
			if (state.revampRevision() >= 4 && e.action().equals("artifact_workshop"))
				return false;
			// An entry is kept only on the same pathway with current.level() at or below the
			// origin's level, so current 7 keeps an origin at 9 but not one at 5.
			Catalog.Sequence origin = Catalog.INSTANCE.sequence(e.sequenceId());
			return origin.pathwayId().equals(current.pathwayId()) && current.level() <= origin.level();
		}).toList();
	}

	/**
	 * Maps a reached legacy entry to the first spirit_world id in ALL for the current pathway.
	 * Unknown, non-legacy, other-pathway or unreached ids come back unchanged.
	 */
	public static String canonicalSpirit(CharacterState state, String id) {
		Entry entry = get(id);
		Catalog.Sequence current = state.currentSequence();
		if (!legacySpirit(entry) || current == null)
			return id;
		Catalog.Sequence origin = Catalog.INSTANCE.sequence(entry.sequenceId());
		if (origin == null || !origin.pathwayId().equals(current.pathwayId()) || current.level() > origin.level())
			return id;
		return ALL.stream()
				.filter(e -> e.action().equals("spirit_world") && Catalog.INSTANCE.sequence(e.sequenceId())
						.pathwayId().equals(current.pathwayId()))
				.map(Entry::id).findFirst().orElse(id);
	}

	/**
	 * Legacy entries never pass available, so only the second branch can accept them.
	 */
	public static boolean acquired(CharacterState state, String id) {
		if (available(state).stream().anyMatch(e -> e.id().equals(id)))
			return true;
		Entry entry = get(id);
		Catalog.Sequence current = state.currentSequence();
		if (entry == null || current == null || !legacySpirit(entry))
			return false;
		// Legacy spirit entries count once the current sequence has reached their origin.
		Catalog.Sequence origin = Catalog.INSTANCE.sequence(entry.sequenceId());
		return origin != null && origin.pathwayId().equals(current.pathwayId()) && current.level() <= origin.level();
	}

	public static boolean legacySpirit(Entry e) {
		return e != null && Set.of("sight", "immerse", "inspect", "soul_attack", "possess", "exit")
				.contains(e.action());
	}

	private WorldAbilities() {
	}
}
