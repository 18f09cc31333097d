/*
 * Registers the pyre projectile to be drawn as a full-bright thrown item. It also draws small HUD
 * readouts below the crosshair from the latest occult data: the pyre block shows a charge bar or a
 * reserve countdown plus a heat row, and the warpath block shows one status line.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.PyreActor;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Pyre projectile renderer and compact pyre and warpath HUD readouts. */
public final class PyrePresentation {
	public static void register(EntityRenderersEvent.RegisterRenderers e) {
		e.registerEntityRenderer(PyreActor.TYPE.get(),
				c -> new ThrownItemRenderer<>(c, 1.0F, true));
	}

	public static void hud(RenderGuiEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		// Draws nothing unless a player and level exist, no screen is open, the HUD is shown and
		// enabled, and the occult data is recent.
		if (mc.player == null || mc.level == null || mc.gui.screen() != null
				|| mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
		JsonObject data = OccultClient.data();
		GuiGraphicsExtractor g = e.getGuiGraphics();
		int x = g.guiWidth() / 2;
		int y = g.guiHeight() / 2;
		if (data.has("pyre")) {
			JsonObject r = data.getAsJsonObject("pyre");
			if (r.get("charging").getAsBoolean()) {
				int ticks = r.get("chargeTicks").getAsInt();
				g.fill(x - 24, y + 25, x + 24, y + 28, 0xAA30231B);
				// The bar is 48 pixels for 40 ticks; e.g. 20 ticks fills 24 pixels, and past 40
				// ticks it stays full and changes colour.
				g.fill(x - 24, y + 25, x - 24 + Math.clamp(ticks * 48 / 40, 0, 48),
						y + 28, ticks > 40 ? 0xFFFFD9A0 : 0xFFE97B35);
			} else if (r.get("reserveTicks").getAsInt() > 0) {
				// Whole seconds rounded up; e.g. 21 ticks shows 2.
				g.centeredText(mc.font, Component.translatable("lotm.pyre.reserve_hud",
						(r.get("reserveTicks").getAsInt() + 19) / 20), x, y + 34, 0xFFF1C581);
			}
			if (r.get("heat").getAsDouble() >= 40) {
				int h = (int) r.get("heat").getAsDouble();
				// Ten pips, one lit per full 10 heat; e.g. heat 57 lights 5.
				for (int i = 0; i < 10; i++) {
					g.fill(x - 24 + i * 5, y + 43, x - 21 + i * 5, y + 46,
							i < h / 10 ? 0xFFF09849 : 0xAA35271E);
				}
			}
		}
		if (data.has("warpath")) {
			JsonObject r = data.getAsJsonObject("warpath");
			if (r.get("armed").getAsBoolean()) {
				g.centeredText(mc.font, Component.translatable("lotm.warpath.reap_hud"), x, y + 57, 0xFFF0D0BB);
			} else if (r.has("exposed")) {
				g.centeredText(mc.font, Component.translatable(r.get("exposed").getAsBoolean()
						? "lotm.warpath.open_hud" : "lotm.warpath.closed_hud"), x, y + 57,
						r.get("exposed").getAsBoolean() ? 0xFFF7E4C7 : 0xFFBD8D7B);
			}
		}
	}

	private PyrePresentation() {}
}
