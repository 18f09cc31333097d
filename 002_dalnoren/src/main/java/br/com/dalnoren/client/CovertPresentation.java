/*
 * Uses the "covert" and "coast" sections of the occult data snapshot held by OccultClient in two
 * ways. It hides flagged entities from rendering and draws small gauges around the screen centre.
 * hidden() turns the snapshot's ID list into a set, and the render-state modifier checks each
 * living entity against it every frame. hud() draws two countdown bars, an armed outline and a
 * direction marker, with each countdown shortened by the ticks since the snapshot.
 */
package br.com.dalnoren.client;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public final class CovertPresentation {
    static void register(IEventBus bus) {
        bus.addListener(CovertPresentation::modifiers);
    }

    /**
     * Returns an empty set when the snapshot has no "covert" section. Entries that are not strings
     * or not valid UUIDs are dropped by the catch.
     */
    public static Set<UUID> hidden(JsonObject data) {
        HashSet<UUID> ids = new HashSet<>();
        if (data.has("covert")) {
            for (JsonElement v : data.getAsJsonObject("covert").getAsJsonArray("hidden")) {
                try {
                    // Keeps at most 12 distinct IDs; once the set is full, later entries are
                    // ignored.
                    if (ids.size() < 12) {
                        ids.add(UUID.fromString(v.getAsString()));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return ids;
    }

    private static void modifiers(RegisterRenderStateModifiersEvent e) {
        e.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {
        }, (actor, state) -> {
            // The hidden set is reparsed from the snapshot for every living entity each time it is
            // extracted, and only while the snapshot is recent and the visual mode is not TEXT.
            if (Minecraft.getInstance().player != null && OccultClient.recent()
                    && ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT
                    && hidden(OccultClient.data()).contains(actor.getUUID())) {
                // Invisible and flagged as invisible to the player, so the entity is not drawn at
                // all, and its name tag goes too.
                state.isInvisible = true;
                state.isInvisibleToPlayer = true;
                state.nameTag = null;
            }
        });
    }

    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) {
            return;
        }
        JsonObject root = OccultClient.data();
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int x = g.guiWidth() / 2, y = g.guiHeight() / 2;
        if (root.has("covert")) {
            JsonObject s = root.getAsJsonObject("covert");
            // Remaining shadow ticks equal the server value minus the ticks elapsed since the
            // snapshot, floored at 0. The bar gains 1 pixel per 6 ticks, so 120 ticks draws 20 of
            // the 40 pixels.
            int shadow = Math.max(0, s.get("shadow").getAsInt() - (int) OccultClient.elapsed());
            if (shadow > 0) {
                g.fill(x - 20, y + 41, x + 20, y + 44, 0xAA110D1A);
                g.fill(x - 20, y + 41, x - 20 + shadow / 6, y + 44, 0xFFC1A5D6);
            }
            if (s.get("armed").getAsBoolean()) {
                g.outline(x - 5, y - 5, 11, 11, 0xFFC78BA9);
            }
            // The feather bar uses 1 pixel per 2 ticks, so 80 remaining ticks fills all 40 pixels.
            int feather = Math.max(0, s.get("feather").getAsInt() - (int) OccultClient.elapsed());
            if (feather > 0) {
                g.fill(x - 20, y + 46, x + 20, y + 49, 0xAA110D1A);
                g.fill(x - 20, y + 46, x - 20 + feather / 2, y + 49, 0xFFCED2DF);
            }
        }
        if (root.has("coast")) {
            JsonObject c = root.getAsJsonObject("coast");
            // The marker shows only while fewer ticks have passed since the snapshot than the
            // section's "ticks" value.
            if (c.has("x") && OccultClient.elapsed() < c.get("ticks").getAsLong()) {
                double dx = c.get("x").getAsDouble() - mc.player.getX();
                double dz = c.get("z").getAsDouble() - mc.player.getZ();
                // atan2(−dx, dz) gives the target's bearing in the same angle convention as player
                // yaw, and subtracting yaw makes it relative to facing. A player facing south with
                // the target due west gets 90 degrees, so the marker sits to the right.
                double a = Math.atan2(-dx, dz) - Math.toRadians(mc.player.getYRot());
                // The marker sits on a 34-pixel circle around the centre. A target straight ahead
                // gives angle 0, which places it directly above the crosshair.
                int px = x + (int) (Math.sin(a) * 34), py = y - (int) (Math.cos(a) * 34);
                g.outline(px - 2, py - 2, 5, 5, 0xFF9CC5CC);
                g.fill(px, py, px + 1, py + 1, 0xFFD0E9EF);
            }
        }
    }

    private CovertPresentation() {
    }
}
