/*
 * Mode-selection menu built from an "open" payload. Its "modes" array must hold at least three
 * entries, one card each, showing an animated icon, cost, area, cooldown, an environment line and
 * readiness. A mode button sends select with its index and the payload's nonce, then closes the
 * screen. onClose, reached from the close button, sends close with the same nonce. The game keeps
 * running while it is open.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.CataclysmNetwork;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CataclysmScreen extends Screen {
	private final JsonObject data;
	private int x;
	private int w;
	private int top;
	private int card;

	public CataclysmScreen(JsonObject data) {
		super(tr("menu"));
		this.data = data;
	}

	/**
	 * Prefixes keys with "lotm.cataclysm."; CataclysmClient's HUD also uses it.
	 */
	static Component tr(String key, Object... args) {
		return Component.translatable("lotm.cataclysm." + key, args);
	}

	@Override
	protected void init() {
		// The panel is centred, at most 720 wide, with 10 pixels of margin each side; the three
		// cards share w - 24, and each is drawn 6 narrower.
		w = Math.min(720, width - 20);
		x = (width - w) / 2;
		top = 40;
		card = (w - 24) / 3;
		for (int i = 0; i < 3; i++) {
			int mode = i;
			JsonObject row = data.getAsJsonArray("modes").get(i).getAsJsonObject();
			Button b = addRenderableWidget(Button.builder(tr("mode." + i), p -> {
				CataclysmNetwork.command(data.get("nonce").getAsString(), "select", Integer.toString(mode));
				minecraft.gui.setScreen(null);
			}).bounds(x + 8 + i * card, height - 49, card - 6, 22).build());
			b.setTooltip(Tooltip.create(tr("select_help")));
		}
		addRenderableWidget(Button.builder(tr("close"), btn -> onClose()).bounds(x + w - 85, 10, 75, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		g.fill(x, 4, x + w, height - 8, 0xf00a1725);
		g.text(font, title, x + 10, 16, 0xffdbf7ff, false);
		// Wall-clock seconds drive the icons, so they animate regardless of game ticks.
		double t = System.nanoTime() / 1_000_000_000.0;
		for (int i = 0; i < 3; i++) {
			int left = x + 8 + i * card;
			JsonObject row = data.getAsJsonArray("modes").get(i).getAsJsonObject();
			g.fill(left, top, left + card - 6, height - 56, 0xe0153043);
			int cx = left + (card - 6) / 2, cy = top + 30;
			// Twelve bars per card: mode 0 bobs on a sine wave, mode 1 alternates offsets of 0 and
			// 5, and mode 2 falls through a 36-pixel loop.
			for (int n = 0; n < 12; n++) {
				if (i == 0) {
					int dy = (int) (Math.sin(t * 2 + n * 0.5) * 6);
					g.fill(cx - 36 + n * 6, cy - 12 + dy, cx - 30 + n * 6, cy + 13, 0xff52bddf);
				} else if (i == 1) {
					int dx = (n % 2) * 5;
					g.fill(cx - 35 + n * 6, cy + dx, cx - 29 + n * 6, cy + dx + 4, 0xffff9c57);
				} else {
					int dy = (int) ((t * 45 + n * 13) % 36);
					g.fill(cx - 32 + n * 6, cy - 18 + dy, cx - 31 + n * 6, cy - 9 + dy, 0xff92c6e8);
				}
			}
			// Remaining ticks are rounded up to seconds with (remaining + 19) / 20: 21 ticks show
			// 2 and 20 show 1.
			String content = tr("cost", String.format(Locale.ROOT, "%.1f",
					row.get("cost").getAsDouble())).getString()
					+ "\n" + tr("area." + i).getString()
					+ "\n" + tr("recovery", row.get("cooldown").getAsInt()).getString()
					+ "\n" + tr(i == 0 ? row.get("water").getAsBoolean() ? "water" : "dry"
							: i == 1 ? "ground_condition" : "sky").getString()
					+ "\n\n" + tr(row.get("ready").getAsBoolean() ? "ready" : "waiting",
							(row.get("remaining").getAsLong() + 19) / 20).getString();
			g.textWithWordWrap(font, Component.literal(content), left + 9, top + 59, card - 24, 0xffe1ecf3);
		}
		super.extractRenderState(g, mx, my, partial);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		CataclysmNetwork.command(data.get("nonce").getAsString(), "close", "");
		super.onClose();
	}
}
