/*
 * Shows a server-sent dialog whose text and buttons come entirely from one JSON object; its "kind"
 * field picks both the title and the branch of build() that fills the lines list and adds widgets.
 * extractRenderState paints the collected lines above the widgets. Each action button sends a
 * command tagged with the payload's "nonce" through UndyingNetwork and then dismisses the screen,
 * while closing by other means reports "close" with the same nonce. build() always starts from
 * empty, so it serves both init and route paging.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.UndyingNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Server-driven dialog for registry, memories, marks, authority, grave, seal, routes and exit views. */
public final class UndyingScreen extends Screen {
	/**
	 * Payload from the server, read by key on demand; a missing string reads as "" via text() and
	 * a missing boolean as false via flag().
	 */
	private final JsonObject data;
	private final List<Component> lines = new ArrayList<>();
	/**
	 * x and w bound the centred panel, page is used only by the routes view, and top is where text
	 * lines and the first widgets begin.
	 */
	private int x;
	private int w;
	private int page;
	private int top;

	public UndyingScreen(JsonObject data) {
		super(tr("title." + text(data, "kind")));
		this.data = data;
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("lotm.undying." + key, args);
	}

	private static String text(JsonObject object, String key) {
		// A missing key yields an empty string rather than an exception; the value is read with
		// getAsString.
		return object.has(key) ? object.get(key).getAsString() : "";
	}

	private static Component sequence(String id) {
		// Falls back to showing the raw id when the catalog has no entry for it.
		Catalog.Sequence value = Catalog.INSTANCE.sequence(id);
		return value == null ? Component.literal(id) : L10n.component(value.name());
	}

	private boolean flag(String key) {
		return data.has(key) && data.get(key).getAsBoolean();
	}

	/**
	 * The screen closes right after the command goes out, so a pressed action never leaves this
	 * dialog open.
	 */
	private void send(String command, String arg) {
		UndyingNetwork.command(text(data, "nonce"), command, arg);
		minecraft.gui.setScreen(null);
	}

	/**
	 * The label is clipped to w - 38 pixels to fit inside the w - 24 wide button, and the full
	 * text stays available as a tooltip; with w = 620 the button is 596 wide and the label is cut
	 * at 582 pixels.
	 */
	private void button(String key, int y, Runnable action, boolean enabled) {
		Component label = tr(key);
		Button b = addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(label.getString(), w - 38)),
			press -> action.run()).bounds(x + 12, y, w - 24, 20).build());
		b.active = enabled;
		b.setTooltip(Tooltip.create(label));
	}

	/**
	 * The translation key doubles as the command name, sent with an empty argument.
	 */
	private void action(String key, int y) {
		button(key, y, () -> send(key, ""), true);
	}

	@Override
	protected void init() {
		build();
	}

	private void build() {
		// Widgets and lines are cleared first because build runs again on every page change and
		// resize.
		clearWidgets();
		lines.clear();
		// The panel is at most 620 wide and otherwise keeps 8 pixels of margin per side; for a
		// width of 400, w becomes 384 and x becomes 8.
		w = Math.min(620, width - 16);
		x = (width - w) / 2;
		top = 43;
		button("close", height - 32, this::onClose, true);
		String kind = text(data, "kind");
		switch (kind) {
			case "registry" -> {
				// Age is divided by 1200 and printed with two decimals, and remaining is divided
				// by 60 and rounded; an age of 3000 shows as "2.50".
				lines.add(tr("cycle_status", "%.2f".formatted(Locale.ROOT, data.get("age").getAsDouble() / 1200.0),
					Math.round(data.get("remaining").getAsDouble() / 60.0), Math.round(data.get("integrity").getAsDouble()),
					text(data, "marks"), Math.round(data.get("stability").getAsDouble())));
				lines.add(tr("body_identity", sequence(text(data, "sequence")), sequence(text(data, "trueSequence"))));
				// Buttons start at a third of the screen height but never above 110, and are
				// spaced 24 apart.
				int y = Math.max(110, height / 3);
				action("grave_help", y);
				action("memories", y + 24);
				action("marks", y + 48);
				action("expel", y + 72);
			}
			case "memories" -> {
				// Reads exactly five entries, so the memories array needs at least five elements.
				for (int i = 0; i < 5; i++)
					lines.add(tr("memory_row", tr("memory." + i), data.getAsJsonArray("memories").get(i).getAsInt()));
				lines.add(tr("memory_help"));
				button("recall", height - 60, () -> send("recall", ""), true);
			}
			case "marks" -> {
				lines.add(tr("marks_detail", text(data, "marks"), Math.round(data.get("risk").getAsDouble() * 100.0)));
				lines.add(tr("history_help"));
				JsonArray history = data.getAsJsonArray("history");
				// Only the last six history records are shown; with 10 records, i runs from 4 to
				// 9.
				for (int i = Math.max(0, history.size() - 6); i < history.size(); i++) {
					// Only records with exactly four ':'-separated parts are used, with part 1 as
					// an int and part 3 as a long divided by 1200; a record with an unparsable
					// number is skipped.
					String[] record = history.get(i).getAsString().split(":");
					if (record.length == 4) try {
						lines.add(tr("history_cycle", Integer.parseInt(record[1]), "%.2f".formatted(Locale.ROOT,
							Long.parseLong(record[3]) / 1200.0)));
					} catch (NumberFormatException ignored) {}
				}
			}
			case "authority" -> {
				// Three fixed actions sit at top, top + 24 and top + 48, and spirit buttons start
				// at top + 86 below them.
				action("domain", top); action("travel", top + 24); action("seal", top + 48);
				JsonArray spirits = data.getAsJsonArray("spirits");
				// At most three spirits get buttons, and each one sends "manifest" with that
				// spirit's id.
				int count = Math.min(3, spirits.size());
				for (int i = 0; i < count; i++) {
					JsonObject spirit = spirits.get(i).getAsJsonObject();
					MutableComponent label = Component.translatable("lotm.funeral.spirit."
						+ spirit.get("kind").getAsInt()).append(" · " + spirit.get("stability").getAsInt() + "%");
					Button b = addRenderableWidget(Button.builder(label,
						press -> send("manifest", spirit.get("id").getAsString()))
						.bounds(x + 12, top + 86 + i * 24, w - 24, 20).build());
					b.setTooltip(Tooltip.create(tr("manifest_help")));
				}
			}
			case "grave" -> {
				lines.add(tr("grave_confirm_help"));
				lines.add(tr("anchor", text(data, "anchor")));
				button("grave_confirm", height - 62, () -> send("grave_confirm", ""), true);
			}
			case "seal" -> {
				lines.add(tr("seal_help"));
				if (flag("artifact")) {
					lines.add(Component.literal(text(data, "artifactName")));
					lines.add(tr("artifact_identity", text(data, "artifactSequence"), text(data, "artifactId")));
				} else lines.add(tr("seal_invalid"));
				// Applying the seal is enabled only when the payload marks an artifact.
				button("seal_apply", height - 62, () -> send("seal_apply", ""), flag("artifact"));
			}
			case "routes" -> {
				JsonArray places = data.getAsJsonArray("places");
				// per is the number of 28-pixel rows that fit, at least one; for a height of 300
				// that is 170 / 28 = 6.
				int per = Math.max(1, (height - 130) / 28);
				// The page is clamped so that a resize or a shorter list cannot leave it out of
				// range; 13 places at 6 per page allow pages 0 to 2.
				page = Math.clamp(page, 0, Math.max(0, (places.size() - 1) / per));
				for (int i = page * per; i < Math.min(places.size(), (page + 1) * per); i++) {
					JsonObject p = places.get(i).getAsJsonObject();
					String label = text(p, "dimension") + " · " + (int) p.get("x").getAsDouble() + ", "
						+ (int) p.get("y").getAsDouble() + ", " + (int) p.get("z").getAsDouble();
					Button b = addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(label, w - 40)),
						press -> send("route", text(p, "id"))).bounds(x + 12, top + i % per * 28, w - 24, 22).build());
					b.setTooltip(Tooltip.create(tr("place_source", text(p, "source"))));
				}
				Button next = addRenderableWidget(Button.builder(Component.literal(">"),
					press -> { page++; build(); }).bounds(x + w - 60, height - 62, 48, 20).build());
				next.active = (page + 1) * per < places.size();
				Button back = addRenderableWidget(Button.builder(Component.literal("<"),
					press -> { page--; build(); }).bounds(x + 12, height - 62, 48, 20).build());
				back.active = page > 0;
			}
			case "exit" -> {
				lines.add(tr("destination", text(data, "destination")));
				lines.add(tr("exit_details", Math.round(data.get("distance").getAsDouble()),
					Math.round(data.get("exitCost").getAsDouble()), tr(flag("exitSafe") ? "safe" : "blocked")));
				lines.add(tr("exit_help"));
				// Exit is enabled only when the payload reports it as safe.
				button("exit", height - 62, () -> send("exit", ""), flag("exitSafe"));
			}
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		g.fill(x, 8, x + w, height - 8, 0xf00d1720);
		g.fill(x, 8, x + w, 10, 0xff87bac5);
		g.text(font, title, x + 12, 20, 0xffe6f1f0, false);
		int y = top;
		for (Component line : lines) {
			// Each line wraps to w - 28, and its height is the wrapped row count times the font
			// line height plus 8 spacing.
			int size = font.split(line, w - 28).size();
			int lineHeight = size * font.lineHeight + 8;
			// Drawing stops at the first line that would pass height - 70, keeping the bottom
			// buttons clear, and every line after it is skipped.
			if (y + lineHeight > height - 70) break;
			g.textWithWordWrap(font, line, x + 14, y, w - 28, 0xffd3dfe3);
			y += lineHeight;
		}
		// The superclass draws the widgets after the text, so buttons end up on top.
		super.extractRenderState(g, mx, my, delta);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Tells the server this dialog was dismissed, using the same nonce as the actions.
		UndyingNetwork.command(text(data, "nonce"), "close", "");
		super.onClose();
	}
}
