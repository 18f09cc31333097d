/*
 * Draws the artifact workshop panel and turns clicks into container button ids for the server: 0
 * starts forging, 1 cancels, and 100 plus an option index picks a spell. Three choice buttons page
 * through menu.options() from the offset first. refresh rewrites their labels, tooltips and
 * enabled state from the menu; it runs on init, after paging and at the start of every frame, so
 * the view follows the menu data. The status line shows one message chosen by a fixed priority,
 * and a side preview appears only when the panel is wider than 300 px.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.artifact.ArtifactSkills;
import br.com.dalnoren.artifact.ArtifactText;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.artifact.ArtifactWorkshopMenu;
import br.com.dalnoren.artifact.WorkshopPresentation;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Container view for the artifact workshop. */
public final class ArtifactWorkshopScreen extends AbstractContainerScreen<ArtifactWorkshopMenu> {
	/**
	 * Index of the option on the top choice button; down clamps it to size minus 3, e.g. with 7
	 * options it goes 0, 3, 4.
	 */
	private int first;
	private Button start, cancel, up, down;
	private final List<Button> choices = new ArrayList<>();

	public ArtifactWorkshopScreen(ArtifactWorkshopMenu menu, Inventory inventory, Component title) {
		// Width depends on the GUI-scaled window width when the screen is built; the height is
		// fixed at 248.
		super(menu, inventory, title, WorkshopPresentation.panelWidth(Minecraft.getInstance().getWindow().getGuiScaledWidth()), 248);
	}

	@Override protected void init() {
		super.init(); LotmClient.resetMode(); choices.clear();
		for (int n = 0; n < 3; n++) {
			// Copied per iteration so each lambda keeps its own row; first is read at click time,
			// so the id sent follows the current page.
			int row = n;
			// Choice buttons are sent as 100 + option index.
			choices.add(addRenderableWidget(Button.builder(Component.empty(), b -> send(100 + first + row))
					.bounds(leftPos + 8, topPos + 67 + n * 18, 192, 17).build()));
		}
		up = addRenderableWidget(Button.builder(Component.literal("↑"), b -> { first = Math.max(0, first - 3); refresh(); })
				.bounds(leftPos + 204, topPos + 67, 18, 24).build());
		down = addRenderableWidget(Button.builder(Component.literal("↓"), b -> {
			first = Math.min(Math.max(0, menu.options().size() - 3), first + 3); refresh(); })
				.bounds(leftPos + 204, topPos + 94, 18, 24).build());
		start = addRenderableWidget(Button.builder(Component.translatable("lotm.artifact.forge"), b -> send(0))
				.bounds(leftPos + 8, topPos + 140, 104, 18).build());
		start.setTooltip(Tooltip.create(Component.translatable("lotm.artifact.forge_terms", ArtifactWorkshop.cost())));
		cancel = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> send(1))
				.bounds(leftPos + 118, topPos + 140, 104, 18).build());
		refresh();
	}

	/**
	 * Without a game mode the click is dropped.
	 */
	private void send(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

	private void refresh() {
		List<WildBeyonderSpellbook.Spell> options = menu.options();
		// Returns to the top page if the option list shrank below the current offset.
		if (first >= options.size()) first = 0;
		for (int n = 0; n < choices.size(); n++) {
			int i = first + n; Button b = choices.get(n); b.visible = i < options.size();
			if (b.visible) {
				// The selected option is marked with a diamond, and the label is trimmed to 180 px
				// to fit the 192 px button.
				WildBeyonderSpellbook.Spell s = options.get(i); String label = (menu.selected() == i ? "◆ " : "") + L10n.string(s.name());
				b.setMessage(Component.literal(font.plainSubstrByWidth(label, 180)));
				b.active = !menu.busy();
				// Cooldown is shown in seconds with a 200-tick floor, e.g. a 100-tick cooldown
				// shows 10.0.
				MutableComponent detail = L10n.component(s.name()).copy().append("\n").append(ArtifactText.summary(s))
						.append("\n").append(Component.translatable("lotm.artifact.cost", s.cost(), Math.max(200, s.cooldown()) / 20.0));
				for (Component effect : ArtifactText.effects(s)) detail.append("\n").append(effect);
				detail.append("\n").append(Component.translatable("lotm.artifact.charges_rule"));
				b.setTooltip(Tooltip.create(detail));
			}
		}
		start.active = menu.canStart(); cancel.active = menu.busy();
		up.active = !menu.busy() && first > 0; down.active = !menu.busy() && first + 3 < options.size();
	}

	@Override public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
		refresh(); g.fill(0, 0, width, height, 0xA8000000);
		g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF101010);
		g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, 0xFFB39B59);
		g.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, 0xFFB39B59);
		for (Slot slot : menu.slots) { g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF776440); g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF202020); }
		g.text(font, Component.translatable("lotm.artifact.input"), leftPos + 8, topPos + 24, 0xFFCBC4AE);
		g.text(font, Component.translatable("lotm.artifact.output"), leftPos + 184, topPos + 24, 0xFFCBC4AE);
		String source = menu.characteristic();
		// Priority: progress, error code, recovery cooldown, missing spirituality (compared with a
		// 1e-7 tolerance), missing inputs, no options, then the choose prompt; ticks round up to
		// seconds, e.g. 21 gives 2.
		String message = menu.busy() ? Component.translatable("lotm.artifact.progress", (menu.remaining() + 19) / 20).getString()
				: menu.error() > 0 ? Component.translatable("lotm.artifact.workshop_error." + menu.error()).getString()
				: menu.cooldown() > 0 ? Component.translatable("lotm.artifact.forge_recovery", (menu.cooldown() + 19) / 20).getString()
				: menu.availableSpirituality() + 1.0E-7 < ArtifactWorkshop.cost() ? Component.translatable("lotm.artifact.forge_sp", ArtifactWorkshop.cost()).getString()
				: source.isEmpty() ? Component.translatable("lotm.artifact.place_inputs").getString() : menu.options().isEmpty() ? Component.translatable("lotm.artifact.rank_unavailable").getString()
				: Component.translatable("lotm.artifact.choose").getString();
		// The overdraw hint replaces any idle message while the menu reports a sanity payment.
		if (!menu.busy() && menu.sanityPayment()) message = Component.translatable("lotm.mind.overdraw_hint").getString();
		// Status text is capped at two lines so it stays clear of the slot grids.
		int y = topPos + 120;
		// Lines start at 120 and 130; a third would start at 140 and is cut, which keeps text
		// clear of the bar at 137.
		for (FormattedCharSequence line : font.split(Component.literal(message), 214)) { if (y > topPos + 133) break; g.text(font, line, leftPos + 8, y, 0xFFECE6D7); y += 10; }
		// The bar fills 214 px in proportion to elapsed time, e.g. 107 px when half the duration
		// remains.
		if (menu.busy()) g.fill(leftPos + 8, topPos + 137, leftPos + 8 + ((ArtifactWorkshopMenu.DURATION - menu.remaining()) * 214 / ArtifactWorkshopMenu.DURATION), topPos + 139, 0xFFC1A857);
		// Rail points are scaled by 16 px around (202, 46) from the panel corner and each is drawn
		// as a 3x3 dot.
		if (menu.busy()) for (var point : WorkshopPresentation.rails(menu.remaining())) { int x = leftPos + 194 + 8 + (int) Math.round(point.x() * 16), py = topPos + 38 + 8 + (int) Math.round(point.z() * 16); g.fill(x - 1, py - 1, x + 2, py + 2, 0xFFE3C26B); }
		if (imageWidth > 300) preview(g);
		super.extractContents(g, mx, my, delta);
	}

	/**
	 * Shows the selected spell's name, origin pathway and sequence level, forge terms, charge
	 * rule, cost and summary, or the place-inputs hint when nothing is selected.
	 */
	private void preview(GuiGraphicsExtractor g) {
		int x = leftPos + 234, y = topPos + 26; g.fill(x - 6, y - 4, leftPos + imageWidth - 8, topPos + 244, 0xFF090909); g.fill(x - 6, y - 4, x - 5, topPos + 244, 0xFF6B5931);
		WildBeyonderSpellbook.Spell spell = menu.selection(); List<Component> paragraphs = new ArrayList<>(); paragraphs.add(Component.translatable("lotm.artifact.preview"));
		if (spell == null) paragraphs.add(Component.translatable("lotm.artifact.place_inputs"));
		else {
			paragraphs.add(L10n.component(spell.name()));
			var seq = Catalog.INSTANCE.sequence(ArtifactSkills.sequence(spell.id()));
			paragraphs.add(Component.translatable("lotm.artifact.preview_origin", L10n.component(Catalog.INSTANCE.pathway(seq.pathwayId()).name()), seq.level()));
			paragraphs.add(Component.translatable("lotm.artifact.forge_terms", ArtifactWorkshop.cost()));
			paragraphs.add(Component.translatable("lotm.artifact.charges_rule")); paragraphs.add(Component.translatable("lotm.artifact.cost", spell.cost(), Math.max(200, spell.cooldown()) / 20.0));
			paragraphs.add(ArtifactText.summary(spell));
		}
		// Wraps to imageWidth minus 250 px, draws the first two paragraphs in gold with 4 px
		// between paragraphs, and stops past topPos + 233 to stay inside the backdrop.
		for (int n = 0; n < paragraphs.size(); n++) { for (FormattedCharSequence line : font.split(paragraphs.get(n), imageWidth - 250)) { if (y > topPos + 233) return; g.text(font, line, x, y, n < 2 ? 0xFFE3CB8E : 0xFFECE6D7); y += 10; } y += 4; }
	}

	/**
	 * Coordinates are relative to the panel corner; the inventory title sits at y 155, below the
	 * buttons.
	 */
	protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
		g.text(font, title, 8, 8, 0xFFF1E5C3); g.text(font, playerInventoryTitle, 38, 155, 0xFFCBC4AE);
	}
}
