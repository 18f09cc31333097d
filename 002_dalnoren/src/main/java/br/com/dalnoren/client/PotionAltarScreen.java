/*
 * Draws and drives the client side of the potion altar: a 176×196 container panel with prepare,
 * cancel and read buttons, a right-hand formula panel when the window is wide enough, and a
 * full-screen guide overlay. Button clicks go to the server as inventory button ids, and the
 * recipe, busy state, progress and problems are read back from the menu each tick by
 * refreshButtons. While guideOpen is set, rendering switches to the overlay and the mouse and key
 * handlers consume input, so the container underneath cannot be touched. Scroll offsets are
 * clamped against content heights measured during the previous draw.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarMenu;
import br.com.dalnoren.domain.Catalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Tela do altar de poções — preparo, ingredientes e ritual sem sair do altar. */
public final class PotionAltarScreen extends AbstractContainerScreen<PotionAltarMenu> {
	/**
	 * Null until init runs; refreshButtons checks prepare for null to skip work before then.
	 */
	private Button prepare;
	private Button cancel;
	private Button help;
	/**
	 * A detailWidth of 0 hides the formula panel. detailHeight is the full text height measured on
	 * the last draw and bounds detailScroll.
	 */
	private int detailWidth;
	private int detailScroll;
	private int detailHeight;
	private boolean guideOpen;
	private boolean ritualGuide;
	private int guideScroll;
	private int guideHeight;
	/**
	 * Order matters: index 0 is the ingredients tab, index 1 the ritual tab and the last entry the
	 * back button. refreshButtons and the read button's focus call rely on this order.
	 */
	private final List<Button> guideButtons = new ArrayList<>();

	public PotionAltarScreen(PotionAltarMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 176, 196);
	}

	@Override
	protected void init() {
		super.init();
		LotmClient.resetMode();
		// Example: width 500 gives min(230, 300) = 230 and leftPos (500-176-230-8)/2 = 43, which
		// centres both panels together. Width 409 gives 0 and keeps the default centring.
		detailWidth = width >= 410 ? Math.min(230, width - 200) : 0;
		if (detailWidth > 0) leftPos = (width - imageWidth - detailWidth - 8) / 2;

		prepare = addRenderableWidget(new OccultButton("Preparar", leftPos + 8, topPos + 66, 78, 20, () -> send(0)));
		cancel = addRenderableWidget(new OccultButton("Cancelar", leftPos + 90, topPos + 66, 78, 20, () -> send(1)));
		help = addRenderableWidget(new OccultButton("Ler", leftPos + 100, topPos + 47, 33, 17, () -> {
			send(2);
			// Drops any quick-craft drag in progress, because the guide consumes the mouse release
			// that would otherwise end it.
			isQuickCrafting = false;
			quickCraftSlots.clear();
			guideOpen = true;
			guideScroll = 0;
			refreshButtons();
			setFocused(guideButtons.getLast());
		}));

		guideButtons.clear();
		// Guide width is clamped to 180..700. For width 854 this gives pw 700, gl 77 and tab width
		// 338.
		var pw = Math.min(700, Math.max(180, width - 20));
		var gl = (width - pw) / 2;
		var half = (pw - 24) / 2;
		guideButtons.add(addRenderableWidget(new OccultButton("Ingredientes e fontes", gl + 10, 53, half, 20, () -> {
			ritualGuide = false;
			guideScroll = 0;
			refreshButtons();
		})));
		guideButtons.add(addRenderableWidget(new OccultButton("Ritual para beber", gl + 14 + half, 53, half, 20, () -> {
			ritualGuide = true;
			guideScroll = 0;
			refreshButtons();
		})));
		guideButtons.add(addRenderableWidget(new OccultButton("Voltar ao altar", gl + pw - 118, height - 27, 108, 20, this::closeGuide)));
		refreshButtons();
	}

	private void send(int action) {
		// Does nothing when there is no game mode, so the click is silently lost.
		if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
	}

	private Catalog.Recipe recipe() {
		return menu.recipe();
	}

	private boolean ready(Catalog.Recipe r) {
		return r != null && menu.canPrepare();
	}

	private String recipeHelp() {
		var r = recipe();
		if (r == null) return L10n.string("lotm.potion.ingredients_hint");
		var sequence = Catalog.INSTANCE.sequence(r.sequenceId());
		var text = new StringBuilder("Sequência ").append(sequence.level()).append(" · ").append(sequence.name()).append("\nCaminho: ").append(Catalog.INSTANCE.pathway(sequence.pathwayId()).name()).append("\n\n");
		for (var id : r.inputItemIds()) {
			var present = false;
			// Slots 1 to 4 are the ingredient slots. An input counts as present if any of them
			// holds its item; duplicates are not counted.
			for (int i = 1; i <= 4; i++) {
				if (menu.getSlot(i).getItem().is(LotmMod.item(id))) present = true;
			}
			var ingredient = Catalog.INSTANCE.ingredient(id);
			// Falls back to the item's own hover name when the catalog has no ingredient entry for
			// the id.
			var name = ingredient == null ? new ItemStack(LotmMod.item(id)).getHoverName().getString() : ingredient.name();
			text.append(present ? "✓ " : "○ ").append("1 × ").append(name).append("\n");
		}
		// Converts ticks to seconds at 20 per second, so 200 ticks shows 10 s.
		text.append("Duração: ").append(LotmClient.fmt(r.processTicks() / 20.0)).append(" s de jogo.\n").append(L10n.string("lotm.potion.book_optional"));
		if (!menu.getSlot(0).hasItem()) text.append("\n").append(L10n.string("lotm.potion.unguided_warning"));
		if (menu.getSlot(5).hasItem()) {
			text.append("\nRetire o resultado anterior para preparar outra poção.");
		}
		return text.toString();
	}

	private void refreshButtons() {
		if (prepare == null) return;
		var r = recipe();
		prepare.active = ready(r);
		cancel.active = menu.busy();
		prepare.visible = cancel.visible = help.visible = !guideOpen;
		for (var i = 0; i < guideButtons.size(); i++) {
			var b = guideButtons.get(i);
			b.visible = guideOpen;
			if (i < 2) {
				// Only the tab not currently shown is clickable. With ritualGuide false, tab 0 is
				// inactive and marked selected, and tab 1 is active.
				b.active = ritualGuide != (i == 1);
				((OccultButton) b).selected(ritualGuide == (i == 1));
			}
		}
		// When not ready, each preparation problem becomes its own tooltip line.
		prepare.setTooltip(Tooltip.create(L10n.component(ready(r) ? "lotm.potion.prepare_hint" : String.join("\n", menu.preparationProblems()))));
		cancel.setTooltip(Tooltip.create(L10n.component("Interrompe a preparação sem consumir os ingredientes reservados.")));
		help.setTooltip(Tooltip.create(L10n.component("Abrir receita, fontes e ritual sem sair do altar. Itens carregados no cursor permanecem seguros.")));
	}

	private String stateLabel() {
		// Example: duration 400 and progress 100 give 300 ticks, shown as 15 s. The max keeps a
		// late progress value from showing a negative time.
		if (menu.busy())
			return "Preparando · " + LotmClient.fmt(Math.max(0, menu.duration() - menu.progress()) / 20.0) + " s restantes";
		if (menu.getSlot(5).hasItem()) return "Poção concluída · retire a saída";
		// Returns a translation key rather than text; callers pass the result through L10n.
		if (recipe() == null) return "lotm.potion.ingredients_hint";
		if (ready(recipe())) return "Ingredientes conferidos · pronto";
		return menu.preparationProblems().isEmpty() ? "Confira os quatro ingredientes" : menu.preparationProblems().getFirst();
	}

	private void extractFormulaPanel(GuiGraphicsExtractor g) {
		if (detailWidth == 0) return;
		var x = leftPos + imageWidth + 8;
		GrimoireSkin.panel(g, x, topPos, detailWidth, imageHeight);
		g.text(font, L10n.string("FÓRMULA DO ALTAR"), x + 12, topPos + 10, -2902916);
		g.enableScissor(x + 9, topPos + 27, x + detailWidth - 9, topPos + imageHeight - 21);
		var y = topPos + 29 - detailScroll;
		// Split with limit -1 keeps trailing empty paragraphs. Empty ones become a space so each
		// still takes a line.
		var text = stateLabel() + "\n\n" + recipeHelp();
		for (var paragraph : text.split("\\n", -1)) {
			for (var line : font.split(L10n.component(paragraph.isEmpty() ? " " : paragraph), detailWidth - 26)) {
				g.text(font, line, x + 13, y, -989745);
				y += 11;
			}
			y += 4;
		}
		// Adding detailScroll back gives the content height independent of the current scroll.
		detailHeight = y - (topPos + 29) + detailScroll;
		g.disableScissor();
		g.text(font, font.plainSubstrByWidth(L10n.string("lotm.potion.read_hint"), detailWidth - 24), x + 12, topPos + imageHeight - 15, -4736850);
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Runs each tick so button states follow menu data as it changes.
		refreshButtons();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		// With the guide open, the container, its slots and its widgets are not drawn at all; the
		// overlay draws its own buttons at the end.
		if (!guideOpen) {
			super.extractRenderState(g, mx, my, delta);
			return;
		}
		var pw = Math.min(700, Math.max(180, width - 20));
		var gl = (width - pw) / 2;
		var top = 82;
		var bottom = height - 39;
		g.fill(0, 0, width, height, -267907046);
		GrimoireSkin.panel(g, gl, 8, pw, height - 14);
		var recipe = recipe();
		var sequence = recipe == null ? null : Catalog.INSTANCE.sequence(recipe.sequenceId());
		var heading = sequence == null ? "MANUAL DO ALTAR" : "Sequência " + sequence.level() + " · " + sequence.name();
		GrimoireSkin.header(g, gl + 10, 13, pw - 20, 35);
		g.text(font, font.plainSubstrByWidth(L10n.string(heading), pw - 66), gl + 12, 18, -2902916);
		g.text(font, font.plainSubstrByWidth(L10n.string(sequence == null ? "Preparo, ingredientes e rituais" : "Caminho: " + Catalog.INSTANCE.pathway(sequence.pathwayId()).name()), pw - 66), gl + 12, 34, -6367027);
		if (sequence != null) GrimoireSkin.sigil(g, sequence.pathwayId(), gl + pw - 46, 14, 32);
		GrimoireSkin.well(g, gl + 8, top - 4, pw - 16, bottom - top + 6);
		g.enableScissor(gl + 10, top, gl + pw - 10, bottom);
		// Uses the first known book whose sequence matches the recipe, or null if there is none.
		var book = recipe == null ? null : LotmClient.state().books.stream().filter(b -> b.sequenceId().equals(recipe.sequenceId())).findFirst().orElse(null);
		var rows = recipe == null ? List.of(new FormulaGuide.Row(recipeHelp(), FormulaGuide.Tone.TEXT)) : FormulaGuide.rows(book, LotmClient.state(), ritualGuide);
		var y = top - guideScroll;
		for (var row : rows) {
			var color = switch (row.tone()) {
				case TITLE -> -2902916;
				case COMPLETE -> -6367027;
				case WARNING -> -15993;
				case TEXT -> -989745;
				case MUTED -> -4736850;
			};
			for (var line : font.split(L10n.component(row.text()), pw - 36)) {
				g.text(font, line, gl + 16, y, color);
				y += 12;
			}
			y += 7;
		}
		guideHeight = y - top + guideScroll;
		g.disableScissor();
		// Thumb example: area 300 and guideHeight 600 give a thumb of 150. With guideScroll 150 it
		// sits at top + 150*150/300 = top + 75.
		if (guideHeight > bottom - top) {
			var area = bottom - top;
			var thumb = Math.max(8, area * area / guideHeight);
			var sy = top + guideScroll * (area - thumb) / Math.max(1, guideHeight - area);
			g.fill(gl + pw - 8, sy, gl + pw - 6, Math.min(bottom, sy + thumb), -2902916);
		}
		g.text(font, L10n.string("Esc · voltar ao altar"), gl + 12, height - 21, -4736850);
		for (var b : guideButtons) b.extractRenderState(g, mx, my, delta);
	}

	@Override
	public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
		g.fill(0, 0, width, height, -1206904804);
		GrimoireSkin.panel(g, leftPos, topPos, imageWidth, imageHeight);
		GrimoireSkin.well(g, leftPos + 5, topPos + 19, imageWidth - 10, 46);
		for (var slot : menu.slots) {
			var x = leftPos + slot.x;
			var y = topPos + slot.y;
			g.fill(x - 1, y - 1, x + 17, y + 17, -10256265);
			g.fill(x, y, x + 16, y + 16, -15523294);
		}
		g.text(font, L10n.string("Livro"), leftPos + 12, topPos + 21, -5718093);
		g.text(font, L10n.string("Poção"), leftPos + 132, topPos + 22, -5718093);
		var barX = leftPos + 100;
		var barY = topPos + 38;
		g.fill(barX, barY, barX + 30, barY + 7, -15655393);
		// Bar fill example: progress 100 of duration 400 gives 100*30/400 = 7 px. The long
		// multiply avoids overflow, and max(1, …) guards against a zero duration.
		if (menu.busy()) g.fill(barX, barY, barX + Math.clamp((int) (menu.progress() * 30L / Math.max(1, menu.duration())), 0, 30), barY + 7, -6628416);
		// Hovering around the bar shows the same state text as the formula panel.
		if (mx >= leftPos + 99 && mx <= leftPos + 131 && my >= topPos + 34 && my <= topPos + 46) g.setTooltipForNextFrame(L10n.component(stateLabel()), mx, my);
		extractFormulaPanel(g);
		super.extractContents(g, mx, my, delta);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
		var r = recipe();
		var identity = r == null ? title.getString() : "Poção · " + Catalog.INSTANCE.sequence(r.sequenceId()).name();
		g.text(font, font.plainSubstrByWidth(L10n.string(identity), 160), 8, 7, -989745);
		g.text(font, playerInventoryTitle, 8, 89, -3482157);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		if (guideOpen) {
			// Each wheel notch moves the guide by 30 px, and the guide takes the event wherever
			// the mouse is.
			guideScrollBy((int) (-dy * 30));
			return true;
		}
		if (detailWidth > 0 && x >= leftPos + imageWidth + 8 && x <= leftPos + imageWidth + 8 + detailWidth && y >= topPos && y <= topPos + imageHeight) {
			// Each wheel notch moves the panel by 22 px, capped at detailHeight minus 146
			// (imageHeight - 50), and at 0 when the text fits.
			detailScroll = Math.clamp(detailScroll + (int) (-dy * 22), 0, Math.max(0, detailHeight - (imageHeight - 50)));
			return true;
		}
		return super.mouseScrolled(x, y, dx, dy);
	}

	private void guideScrollBy(int amount) {
		// height - 121 is the visible guide area (height-39 minus 82), so the last line can reach
		// the bottom but not past it.
		guideScroll = Math.clamp(guideScroll + amount, 0, Math.max(0, guideHeight - (height - 121)));
	}

	private void closeGuide() {
		guideOpen = false;
		refreshButtons();
		// Returns keyboard focus to the read button that opened the guide.
		setFocused(help);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean repeated) {
		// Clicks go only to visible guide buttons; every other click is consumed so slots
		// underneath stay untouched.
		if (guideOpen) {
			for (var b : guideButtons) {
				if (b.visible && b.mouseClicked(event, repeated)) {
					setFocused(b);
					return true;
				}
			}
			return true;
		}
		return super.mouseClicked(event, repeated);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (guideOpen) return true;
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (guideOpen) return true;
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (guideOpen) {
			if (event.key() == 41) { // Esc
				closeGuide();
				return true;
			}
			if (event.key() == 78) { // Page Down
				// A page is the visible height minus a margin, never less than 24 px.
				guideScrollBy(Math.max(24, height - 133));
				return true;
			}
			if (event.key() == 75) { // Page Up
				guideScrollBy(-Math.max(24, height - 133));
				return true;
			}
			if (event.key() == 43) { // Tab
				// Moves focus to the first active guide button other than the focused one. Since
				// the shown tab is inactive, Tab moves between the other tab and the back button.
				for (var b : guideButtons)
					if (b.active && b != getFocused()) {
						setFocused(b);
						return true;
					}
				return true;
			}
			// Any other key goes only to a focused guide button and is consumed either way.
			if (getFocused() instanceof Button b && guideButtons.contains(b)) b.keyPressed(event);
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		// Closing while the guide is open returns to the altar instead of closing the screen.
		if (guideOpen) closeGuide();
		else super.onClose();
	}

	@Override
	protected boolean hasClickedOutside(double mx, double my, int left, int top) {
		// Treats clicks over the formula panel as inside the container, so they are not handled as
		// clicks outside it.
		if (detailWidth > 0 && mx >= left && mx < left + imageWidth + 8 + detailWidth && my >= top && my < top + imageHeight)
			return false;
		return super.hasClickedOutside(mx, my, left, top);
	}
}
