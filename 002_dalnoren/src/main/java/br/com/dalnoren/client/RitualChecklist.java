/*
 * Turns one ritual's grouped criteria into checklist text lines for the ritual journal. The
 * members of a group are alternatives: one complete member completes the group, and its open
 * siblings are marked differently from criteria that are still needed.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.presentation.RitualCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

final class RitualChecklist {
	static Component tr(String key, Object... args) {
		return Component.translatable("lotm.ritual." + key, args);
	}

	/**
	 * Without an explicit label, RitualCriteria derives the key from the ritual id, the criterion
	 * name and whether it is the only criterion; choice keys resolve through L10n, and other keys
	 * become plain translatables.
	 */
	static Component label(ClientSnapshot.Ritual r, ClientSnapshot.RitualCriterion c) {
		String key = c.label().isEmpty()
				? RitualCriteria.label(r.id(), c.name(), r.totalCriteria() == 1) : c.label();
		return key.startsWith("lotm.ritual.choice.") ? L10n.component(key) : Component.translatable(key);
	}

	static List<String> rows(ClientSnapshot.Ritual ritual) {
		ArrayList<String> rows = new ArrayList<>();
		if (ritual.groups().isEmpty())
			return List.of(tr("no_groups").getString());
		rows.add(tr("groups", ritual.completedGroups(), ritual.groups().size()).getString());
		// Duplicate criterion names keep the last criterion, because put() overwrites earlier
		// entries.
		HashMap<String, ClientSnapshot.RitualCriterion> byName = new HashMap<>();
		for (ClientSnapshot.RitualCriterion c : ritual.criteria())
			byName.put(c.name(), c);
		// Marks are ✓ done, · open but satisfied by a sibling, ○ open; the "any" header appears
		// only for groups of two or more, and names with no matching criterion are skipped.
		for (List<String> group : ritual.groups()) {
			boolean complete = group.stream().map(byName::get).filter(Objects::nonNull)
					.anyMatch(ClientSnapshot.RitualCriterion::complete);
			if (group.size() > 1)
				rows.add((complete ? "✓ " : "○ ") + tr("any").getString());
			for (String name : group) {
				ClientSnapshot.RitualCriterion criterion = byName.get(name);
				if (criterion == null)
					continue;
				rows.add((criterion.complete() ? "✓ " : (complete ? "· " : "○ ")) + label(ritual, criterion).getString());
			}
		}
		return List.copyOf(rows);
	}

	private RitualChecklist() {
	}
}
