package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.presentation.RecordedSkillNames;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Presentation of behaviour readings: technique names and the reading, hint and guard HUD. */
public final class BehaviorPresentation {
    /**
     * Technique keys come as "skill:&lt;ability&gt;", "melee:&lt;item id&gt;" or
     * "projectile:&lt;entity id or damage type&gt;". Each shows as the name of what was used;
     * anything else shows as it is.
     */
    public static Component technique(String technique) {
        int colon = technique.indexOf(':');
        String kind = colon < 0 ? "" : technique.substring(0, colon), id = technique.substring(colon + 1);
        return switch (kind) {
            case "skill" -> L10n.component(RecordedSkillNames.key(id));
            case "melee" -> Component.literal(JournalNames.item(id));
            // An entity id such as minecraft:arrow has a name; a bare damage type such as "magic"
            // is made readable instead.
            case "projectile" -> Language.getInstance().has("entity." + id.replace(':', '.'))
                    ? Component.translatable("entity." + id.replace(':', '.')) : Component.literal(JournalNames.readable(id));
            default -> Component.literal(technique);
        };
    }

    /**
     * Expects a "behavior" object. The hint lasts while the elapsed time is under its ticks, the
     * reading 100 game ticks after its "at" time, and the guard while guardTicks runs.
     */
    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden()
                || !LotmClient.hudEnabled() || !OccultClient.recent() || !OccultClient.data().has("behavior")) return;
        JsonObject b = OccultClient.data().getAsJsonObject("behavior");
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        if (b.has("hint") && OccultClient.elapsed() < b.getAsJsonObject("hint").get("ticks").getAsLong()) {
            JsonObject h = b.getAsJsonObject("hint");
            double bearing = h.get("bearing").getAsDouble();
            // Same reading of the bearing as the other pointers: under 45 is front, over 135
            // behind, otherwise the sign picks the side.
            String side = Math.abs(bearing) < 45 ? "front" : Math.abs(bearing) > 135 ? "behind" : bearing > 0 ? "right" : "left";
            int dx = side.equals("left") ? -34 : side.equals("right") ? 34 : 0, dy = side.equals("behind") ? 26 : -26;
            g.outline(cx + dx - 4, cy + dy - 4, 9, 9, 0xFFE0A86A);
            g.centeredText(mc.font, Component.literal(h.get("label").getAsString() + ": ")
                    .append(technique(h.get("technique").getAsString())), cx, cy - 58, 0xFFF2CF9A);
        }
        if (b.has("reading") && mc.level.getGameTime() - b.getAsJsonObject("reading").get("at").getAsLong() <= 100) {
            JsonObject r = b.getAsJsonObject("reading");
            int width = Math.min(180, g.guiWidth() / 2 - 24);
            if (width >= 70) {
                int left = 9, top = Math.max(12, cy - 40);
                g.fill(left - 5, top - 5, left + width, top + 38, 0xCE0B0A12);
                g.fill(left - 5, top - 5, left + width, top - 4, 0xFF9C8AC4);
                g.text(mc.font, mc.font.plainSubstrByWidth(r.get("label").getAsString(), width - 4), left, top, 0xFFF4E7C8);
                Component posture = Component.translatable("lotm.behavior.posture." + r.get("posture").getAsString())
                        .append(" · ").append(Component.translatable("lotm.behavior.attention." + r.get("attention").getAsString()));
                g.text(mc.font, mc.font.substrByWidth(posture, width - 4).getString(), left, top + 12, 0xFFE1D9C3);
                // The inference names the visible target when the reading has one.
                Component inference = Component.translatable("lotm.behavior.inference." + r.get("inference").getAsString());
                if (r.has("target")) inference = inference.copy().append(": " + r.get("target").getAsString());
                g.text(mc.font, mc.font.substrByWidth(inference, width - 4).getString(), left, top + 24, 0xFFB8A7DE);
            }
        }
        long guard = b.has("guardTicks") ? b.get("guardTicks").getAsLong() - OccultClient.elapsed() : 0;
        if (guard > 0) {
            // Seconds round up, so 21 ticks shows 2.
            g.centeredText(mc.font, Component.translatable("lotm.behavior.reply." + b.get("replyMode").getAsInt())
                    .append(" " + (guard + 19) / 20 + "s"), cx, cy + 30, 0xFFCBB6F0);
        }
    }

    private BehaviorPresentation() {}
}
