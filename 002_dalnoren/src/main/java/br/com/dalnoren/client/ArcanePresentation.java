/*
 * Draws up to two HUD panels from the latest occult data. The first is a centred route readout
 * toward a guide position while the guide's tick budget lasts. The second is a right-hand reading
 * card, shown only with the mysteryEyes flag and for 60 game ticks after the reading. Nothing is
 * drawn while a screen is open, the HUD is hidden or disabled, or the data is not recent.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.occult.Divination;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Transient occult indicators. */
public final class ArcanePresentation {

	public static void hud(RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
		JsonObject d = OccultClient.data();
		GuiGraphicsExtractor g = event.getGuiGraphics();
		if (d.has("arcaneGuide")) {
			JsonObject r = d.getAsJsonObject("arcaneGuide");
			if (OccultClient.elapsed() < r.get("ticks").getAsLong()) {
				BlockPos at = new BlockPos(r.get("x").getAsInt(), r.get("y").getAsInt(), r.get("z").getAsInt());
				Component direction = Divination.direction(mc.player.blockPosition(), at);
				// Arguments are compass direction, rounded block distance and age in whole
				// seconds, e.g. age 100 plus 40 elapsed ticks gives 7.
				MutableComponent text = Component.translatable("lotm.arcane.route_hud", direction,
						Math.round(Math.sqrt(mc.player.blockPosition().distSqr(at))),
						(r.get("age").getAsLong() + OccultClient.elapsed()) / 20);
				// The text is capped at 30 px narrower than the GUI and trimmed to that width.
				int width = Math.min(g.guiWidth() - 30, mc.font.width(text)), left = (g.guiWidth() - width) / 2, top = Math.max(12, g.guiHeight() / 2 - 44);
				g.fill(left - 5, top - 4, left + width + 5, top + 13, 0xCE080B13);
				g.fill(left - 5, top - 4, left + width + 5, top - 3, 0xFF8FAFC3);
				g.text(mc.font, mc.font.substrByWidth(text, width).getString(), left, top, 0xFFDFE9EC);
			}
		}
		if (OccultClient.flag("mysteryEyes") && d.has("mysteryReading")) {
			JsonObject r = d.getAsJsonObject("mysteryReading");
			// Returning here is safe only because this card is the last panel; a reading more than
			// 60 ticks old disappears.
			if (mc.level.getGameTime() - r.get("at").getAsLong() > 60) return;
			int width = Math.min(180, g.guiWidth() / 2 - 24);
			// GUIs leaving under 70 px for the card skip it entirely.
			if (width < 70) return;
			int left = g.guiWidth() - width - 9, top = Math.max(12, g.guiHeight() / 2 - 40);
			List<FormattedCharSequence> lines = mc.font.split(Component.translatable("lotm.arcane.reading." + r.get("kind").getAsString()), width - 8);
			// The height leaves 16 px for the label row plus 11 px per wrapped line.
			int height = 16 + lines.size() * 11;
			g.fill(left - 5, top - 5, left + width, top + height, 0xDE080B13);
			g.fill(left - 5, top - 5, left + width, top - 4, r.get("dangerous").getAsBoolean() ? 0xFFBB737C : 0xFF9B83BF);
			g.text(mc.font, mc.font.substrByWidth(Component.literal(r.get("label").getAsString()), width - 4).getString(), left, top, 0xFFF2E9CE);
			for (int index = 0; index < lines.size(); index++) {
				g.text(mc.font, lines.get(index), left, top + 13 + index * 11, 0xFFCEC5DD);
			}
		}
	}

	private ArcanePresentation() {}
}
