/*
 * Assembles the tooltip block for an item: its material type, an optional reference-only note, one
 * line per pathway use, then the acquisition lines. When a tooltip is shown, the block goes
 * directly under the item name.
 */
package br.com.dalnoren.presentation;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.IngredientDetails;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Tooltip text for ingredient materials. */
public final class IngredientDescriptions {
	public static List<Component> lines(String id) {
		var entry = IngredientDetails.find(id);
		// Ids missing from IngredientDetails get no lines at all, acquisition lines included.
		if (entry == null)
			return List.of();
		ArrayList<Component> lines = new ArrayList<>();
		lines.add(Component.translatable("lotm.ingredient.material_type",
				Component.translatable("lotm.ingredient.type." + entry.type()))
				.withStyle(ChatFormatting.GOLD));
		if (entry.referenceOnly())
			lines.add(Component.translatable("lotm.ingredient.reference_only")
					.withStyle(ChatFormatting.DARK_GRAY));
		for (var use : entry.uses())
			lines.add(Component.translatable("lotm.ingredient.use",
					L10n.component(Catalog.INSTANCE.pathway(use.pathwayId()).name()),
					String.join(", ", use.sequences().stream().map(String::valueOf).toList()))
					.withStyle(ChatFormatting.GRAY));
		lines.addAll(IngredientAcquisition.lines(id));
		return List.copyOf(lines);
	}

	/** Inserts the ingredient lines directly below the item name. */
	public static void tooltip(ItemTooltipEvent event) {
		if (event.getDisplay().hideTooltip())
			return;
		// The registry key prints with its namespace, such as lotm:..., which the acquisition
		// lookup accepts and strips.
		List<Component> lines = lines(BuiltInRegistries.ITEM
				.getKey(event.getItemStack().getItem()).toString());
		if (!lines.isEmpty())
			event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), lines);
	}

	private IngredientDescriptions() {}
}
