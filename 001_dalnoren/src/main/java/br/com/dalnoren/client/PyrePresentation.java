/*
 * Registers the pyre entity's renderer and draws pyromancy feedback under the crosshair from the
 * latest occult data. It shows a charge bar or a reserve countdown, a heat meter and a warpath
 * status line.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.PyreActor;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Client-side pyre renderer registration and pyromancy HUD feedback. */
public final class PyrePresentation {
    private PyrePresentation() {}

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Pyre entities are drawn as a thrown item at scale 1.
        event.registerEntityRenderer(PyreActor.TYPE.get(), context -> new ThrownItemRenderer<>(context, 1.0F, true));
    }

    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Nothing is drawn while a screen is open, the HUD is hidden or disabled, or the occult
        // data is not recent.
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden()
                || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
        var data = OccultClient.data();
        var graphics = event.getGuiGraphics();
        // All elements are placed relative to the screen centre.
        int x = graphics.guiWidth() / 2, y = graphics.guiHeight() / 2;
        if (data.has("pyre")) {
            var pyre = data.getAsJsonObject("pyre");
            if (pyre.get("charging").getAsBoolean()) {
                int ticks = pyre.get("chargeTicks").getAsInt();
                graphics.fill(x - 24, y + 25, x + 24, y + 28, 0xAA30231B);
                // The bar is 48 pixels wide and full at 40 ticks; for example, 20 ticks fills 24
                // pixels. Past 40 ticks it stays full and changes colour.
                graphics.fill(x - 24, y + 25, x - 24 + Math.clamp(ticks * 48 / 40, 0, 48), y + 28,
                        ticks > 40 ? 0xFFFFD9A0 : 0xFFE97B35);
            } else if (pyre.get("reserveTicks").getAsInt() > 0) {
                // The reserve is rounded up to whole seconds, so 21 ticks shows 2.
                graphics.centeredText(mc.font, Component.translatable("lotm.pyre.reserve_hud",
                        (pyre.get("reserveTicks").getAsInt() + 19) / 20), x, y + 34, 0xFFF1C581);
            }
            // Heat below 40 hides the meter. Otherwise ten 3-pixel segments sit 5 pixels apart,
            // and heat/10 of them are lit, so heat 65 lights 6.
            if (pyre.get("heat").getAsDouble() >= 40) {
                int heat = (int) pyre.get("heat").getAsDouble();
                for (int i = 0; i < 10; i++) graphics.fill(x - 24 + i * 5, y + 43, x - 21 + i * 5, y + 46,
                        i < heat / 10 ? 0xFFF09849 : 0xAA35271E);
            }
        }
        if (data.has("warpath")) {
            var warpath = data.getAsJsonObject("warpath");
            // An armed warpath takes priority; the open or closed line appears only when the
            // exposed key is present.
            if (warpath.get("armed").getAsBoolean())
                graphics.centeredText(mc.font, Component.translatable("lotm.warpath.reap_hud"), x, y + 57, 0xFFF0D0BB);
            else if (warpath.has("exposed"))
                graphics.centeredText(mc.font, Component.translatable(warpath.get("exposed").getAsBoolean()
                                ? "lotm.warpath.open_hud" : "lotm.warpath.closed_hud"), x, y + 57,
                        warpath.get("exposed").getAsBoolean() ? 0xFFF7E4C7 : 0xFFBD8D7B);
        }
    }
}
