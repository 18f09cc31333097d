/*
 * Builds tooltip lines from the world catalogue's source record. Node sources get a gathering kind
 * plus a renewal time; all others get the dropping creature plus a chance range.
 */
package br.com.dalnoren.presentation;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Tooltip text describing how an ingredient is obtained. */
public final class IngredientAcquisition {
	/**
	 * Acquisition lines for a "lotm:" or unnamespaced item id; empty for other
	 * namespaces and for ids without a known source.
	 */
	public static List<Component> lines(String id) {
		// && binds tighter than ||, so this rejects null ids and ids whose namespace is not lotm,
		// while bare ids pass.
		if (id == null || id.contains(":") && !id.startsWith("lotm:"))
			return List.of();
		ExpansionWorldCatalog.Source source =
				ExpansionWorldCatalog.INSTANCE.source(id.startsWith("lotm:")
						? id.substring(5) : id);
		if (source == null)
			return List.of();
		if (source.node())
			return List.of(Component.translatable("lotm.acquisition." + source.kind())
					.withStyle(ChatFormatting.GRAY),
					Component.translatable("lotm.acquisition.renewal",
							source.renewalTicks() / 1200).withStyle(ChatFormatting.DARK_GRAY));
		var species = ExpansionCreatureCatalog.INSTANCE.species(source.speciesId());
		// When the creature catalogue lacks the species, a translation key built from the species
		// id stands in.
		Component name = species != null ? L10n.component(species.name())
				: Component.translatable("entity.lotm." + source.speciesId());
		return List.of(Component.translatable("lotm.acquisition.mob", name)
				.withStyle(ChatFormatting.GRAY),
				Component.translatable("lotm.acquisition.chance",
						Math.round(WorldRules.deathChance(0) * 100.0),
						Math.round(WorldRules.deathChance(3) * 100.0))
						.withStyle(ChatFormatting.DARK_GRAY));
	}

	private IngredientAcquisition() {}
}
