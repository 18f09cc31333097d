/*
 * Handles two client-side states read from the JSON that OccultClient holds: a stellar "eye" state
 * and a stage "caught" state. Each client tick, while the data is recent and the eye flag is set,
 * the player's yaw and pitch are copied onto the entity the camera is viewing through. Each GUI
 * render draws one centered banner near the top: a seconds countdown for the eye, otherwise a held
 * message when the stage is caught. eye() is the shared guard both paths use.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class StellarPresentation {

    /**
     * Any malformed shape counts as false instead of throwing: a missing "eye" gives a null and so
     * a NullPointerException, and a non-object or non-boolean value throws too, all caught here.
     */
    public static boolean eye(JsonObject root) {
        try {
            return root.has("stellar")
                    && root.getAsJsonObject("stellar").get("eye").getAsBoolean();
        } catch (RuntimeException bad) {
            return false;
        }
    }

    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null
                || !OccultClient.recent() || !eye(OccultClient.data())) return;
        var d = OccultClient.data().getAsJsonObject("stellar");
        var focus = mc.level.getEntity(d.get("entity").getAsInt());
        // Entity ids can be reused by another entity, so the UUID must also match; rotation is
        // copied only while the camera is actually on that entity.
        if (focus == null || !focus.getUUID().toString().equals(d.get("uuid").getAsString())
                || mc.getCameraEntity() != focus) return;
        // The focused entity turns with the player's mouse look.
        focus.setYRot(mc.player.getYRot());
        focus.setXRot(mc.player.getXRot());
    }

    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
        var root = OccultClient.data();
        var g = event.getGuiGraphics();
        net.minecraft.network.chat.Component text = null;
        if (eye(root)) {
            // Remaining ticks become whole seconds at 20 ticks each, floored at zero, e.g. ticks
            // 130 with 30 elapsed gives 100 / 20 = 5.
            text = Component.translatable("lotm.stellar.eye_hud",
                    Math.max(0L, (root.getAsJsonObject("stellar").get("ticks").getAsLong()
                            - OccultClient.elapsed()) / 20L));
        } else if (root.has("stage")
                && root.getAsJsonObject("stage").get("caught").getAsBoolean()) {
            text = Component.translatable("lotm.stage.held_hud");
        }
        if (text == null) return;
        // Width is capped at screen width minus 24, keeping a 12-pixel margin each side;
        // substrByWidth then cuts the text to fit.
        int width = Math.min(g.guiWidth() - 24, mc.font.width(text));
        int left = (g.guiWidth() - width) / 2, top = 36;
        // Dark backing box with 5 pixels of side padding, from 4 above the text to 13 below its
        // top.
        g.fill(left - 5, top - 4, left + width + 5, top + 13, 0xDB090B15);
        // One-pixel accent line along the box's top edge.
        g.fill(left - 5, top - 4, left + width + 5, top - 3, 0xFFA59DCF);
        g.text(mc.font, mc.font.substrByWidth(text, width).getString(), left, top,
                0xFFF1EBD9);
    }

    private StellarPresentation() {}
}
