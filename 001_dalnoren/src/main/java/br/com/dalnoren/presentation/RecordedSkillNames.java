package br.com.dalnoren.presentation;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.RevampModules;

/** Resolves a recorded skill source into its display name key. */
public final class RecordedSkillNames {
	/** Returns the name key for a vanilla ability or a LOTM ability/module, or the source itself when unknown. */
	public static String key(String source) {
		// Order matters: the blaze fireball comes first, then revamp modules ahead of catalog
		// abilities; an unknown source is returned unchanged.
		if ("vanilla_blaze_fireball".equals(source)) return "lotm.revamp.blaze";
		RevampModules.Definition module = RevampModules.get(source);
		if (module != null) return module.name();
		Catalog.Ability ability = Catalog.INSTANCE.ability(source);
		return ability == null ? source : ability.name();
	}

	private RecordedSkillNames() {}
}
