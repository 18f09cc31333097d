/*
 * Shows a server-driven dialog where the player picks one row of a notary list and an EFFICACY or
 * DURATION mode, then sends the choice back. receive handles each JSON message from the server: a
 * "close" key shuts the screen, and any other valid payload either replaces the open screen's data
 * and rebuilds its widgets or opens a new screen. Every click goes through send, which prefixes
 * the server's nonce and sets waiting so no further action is sent until the next payload clears
 * it. Each build and render reads its state straight from the current JSON object.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class NotaryScreen extends Screen {
	private JsonObject data;
	/**
	 * Index of the top row in the three-row window; init clamps it against the current row count.
	 */
	private int first;
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * True from a send until the next payload arrives; while set, send does nothing and widgets
	 * built meanwhile are inactive.
	 */
	private boolean waiting;

	private NotaryScreen(JsonObject data) {
		super(Component.translatable("lotm.notary.title"));
		this.data = data;
	}

	/**
	 * Malformed JSON or missing fields throw a RuntimeException that is swallowed, so bad messages
	 * are dropped silently; nothing happens without a player and level.
	 */
	public static void receive(String raw) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null)
			return;
		try {
			JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
			if (o.has("close")) {
				if (mc.gui.screen() instanceof NotaryScreen)
					mc.gui.setScreen(null);
				return;
			}
			// A payload without rows or a nonce, or with more than 96 rows, is ignored.
			if (!o.has("rows") || o.getAsJsonArray("rows").size() > 96 || !o.has("nonce"))
				return;
			if (mc.gui.screen() instanceof NotaryScreen screen) {
				screen.data = o;
				screen.waiting = false;
				screen.rebuildWidgets();
			} else {
				LotmClient.resetMode();
				mc.gui.setScreen(new NotaryScreen(o));
			}
		} catch (RuntimeException ignored) {
		}
	}

	private JsonArray rows() {
		return data.getAsJsonArray("rows");
	}

	private String selected() {
		return data.get("selected").getAsString();
	}

	private String mode() {
		return data.get("mode").getAsString();
	}

	/**
	 * Linear scan for the row whose key equals "selected"; null when none match, which the buttons
	 * and the preview treat as no choice made.
	 */
	private JsonObject selection() {
		for (JsonElement r : rows())
			if (r.getAsJsonObject().get("key").getAsString().equals(selected()))
				return r.getAsJsonObject();
		return null;
	}

	/**
	 * The action string is nonce|key|mode; button 1 is used only by confirm, 0 by row picks and
	 * mode switches.
	 */
	private void send(String key, String mode, int button) {
		if (waiting)
			return;
		waiting = true;
		LotmNetwork.sendAction("notary", data.get("nonce").getAsString() + "|" + key + "|" + mode, button);
	}

	/**
	 * Falls back to the raw ability id when the catalog has no entry for it.
	 */
	private Component ability(JsonObject row) {
		Catalog.Ability a = Catalog.INSTANCE.ability(row.get("ability").getAsString());
		return L10n.component(a == null ? row.get("ability").getAsString() : a.name());
	}

	@Override
	protected void init() {
		w = Math.min(450, width - 20);
		h = Math.min(278, height - 16);
		x = (width - w) / 2;
		y = (height - h) / 2;
		int count = 3;
		// Keeps a full page when the list shrinks: with 5 rows and first 3, max(0, 5-3) is 2, so
		// rows 2 to 4 are shown.
		first = Math.min(first, Math.max(0, rows().size() - count));
		for (int n = 0; n < count && first + n < rows().size(); n++) {
			JsonObject r = rows().get(first + n).getAsJsonObject();
			String key = r.get("key").getAsString();
			String text = (selected().equals(key) ? "> " : "") + ability(r).getString();
			// Clicking a row sends its key with EFFICACY if that row allows efficacy, otherwise
			// DURATION; the label is cut to w-74 pixels and "> " marks the selected row.
			Button b = addRenderableWidget(Button
					.builder(Component.literal(font.plainSubstrByWidth(text, w - 74)), v -> send(key,
							r.get("efficacy").getAsBoolean() ? "EFFICACY" : "DURATION", 0))
					.bounds(x + 10, y + 34 + n * 22, w - 64, 20).build());
			b.active = !waiting;
			b.setTooltip(Tooltip.create(Component.translatable("lotm.notary.row", r.get("actor").getAsString(),
					Component.translatable(
							"lotm.notary.stage." + r.get("stage").getAsString().toLowerCase(Locale.ROOT)))));
		}
		Button up = addRenderableWidget(Button.builder(Component.literal("▲"),
				b -> {
					// Scrolls back one page of three, never below zero.
					first = Math.max(0, first - 3);
					rebuildWidgets();
				}).bounds(x + w - 44, y + 34, 32, 27).build());
		up.active = first > 0;
		Button down = addRenderableWidget(Button.builder(Component.literal("▼"),
				b -> {
					// With 7 rows and first 3, min(max(0, 4), 6) gives 4, so the last page shows
					// rows 4 to 6.
					first = Math.min(Math.max(0, rows().size() - 3), first + 3);
					rebuildWidgets();
				}).bounds(x + w - 44, y + 65, 32, 27).build());
		down.active = first + 3 < rows().size();
		JsonObject r = selection();
		int half = (w - 32) / 2;
		Button efficacy = addRenderableWidget(Button.builder(Component.translatable("lotm.notary.efficacy"),
				b -> {
					// r is captured when the widgets are built; the click checks it but sends the
					// current selected key.
					if (r != null)
						send(selected(), "EFFICACY", 0);
				}).bounds(x + 10, y + 106, half, 20).build());
		efficacy.active = !waiting && r != null && r.get("efficacy").getAsBoolean();
		Button duration = addRenderableWidget(Button.builder(Component.translatable("lotm.notary.duration"),
				b -> {
					if (r != null)
						send(selected(), "DURATION", 0);
				}).bounds(x + 22 + half, y + 106, half, 20).build());
		duration.active = !waiting && r != null && r.get("duration").getAsBoolean();
		Button confirm = addRenderableWidget(Button.builder(Component.translatable("lotm.notary.confirm"),
				b -> send(selected(), mode(), 1)).bounds(x + 10, y + h - 30, half, 20).build());
		// Confirm needs a selected row and a cooldown of exactly zero.
		confirm.active = !waiting && r != null && data.get("cooldown").getAsLong() == 0;
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
				.bounds(x + 22 + half, y + h - 30, half, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		g.fill(0, 0, width, height, 0xB0000000);
		g.fill(x, y, x + w, y + h, 0xFF0D0E11);
		g.fill(x, y, x + w, y + 1, 0xFFE0BE72);
		g.fill(x, y + h - 1, x + w, y + h, 0xFFB18C45);
		g.text(font, title, x + 10, y + 10, 0xFFFFDE92);
		g.text(font,
				Component.translatable("lotm.notary.terms",
						data.get("cost").getAsDouble()),
				x + 10, y + 23, 0xFFE9E5D8);
		JsonObject r = selection();
		List<Component> lines = new ArrayList<>();
		if (rows().isEmpty())
			lines.add(Component.translatable("lotm.notary.empty"));
		else if (r == null)
			lines.add(Component.translatable("lotm.notary.choose"));
		else {
			lines.add(Component.translatable("lotm.notary.row", r.get("actor").getAsString(),
					Component.translatable("lotm.notary.stage." + r.get("stage").getAsString().toLowerCase(Locale.ROOT))));
			// The preview follows the current mode; extraTicks is divided by 20 to show seconds.
			lines.add(mode().equals("EFFICACY")
					? Component.translatable("lotm.notary.preview_damage",
							LotmClient.fmt(r.get("damage").getAsDouble()),
							LotmClient.fmt(r.get("boostedDamage").getAsDouble()))
					: Component.translatable("lotm.notary.preview_duration",
							LotmClient.fmt(r.get("extraTicks").getAsDouble() / 20)));
			lines.add(Component.translatable("lotm.notary.limit"));
		}
		int at = y + 137;
		for (Component line : lines) {
			for (FormattedCharSequence wrap : font.split(line, w - 24)) {
				// Text stops 42 pixels above the bottom so it stays clear of the confirm and
				// cancel buttons; each wrapped line takes 10 pixels and each entry 4 more.
				if (at > y + h - 42)
					break;
				g.text(font, wrap, x + 12, at, 0xFFEDE8DA);
				at += 10;
			}
			at += 4;
		}
		// Widgets are drawn after the panel so they appear on top of it.
		super.extractRenderState(g, mx, my, delta);
	}

	@Override
	public void onClose() {
		// Tells the server the dialog closed, without a nonce.
		LotmNetwork.sendAction("notary", "close", 0);
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
