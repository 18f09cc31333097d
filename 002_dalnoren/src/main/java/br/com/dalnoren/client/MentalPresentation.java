/*
 * Draws the client side of the "mind" section of OccultClient.data(). A render-state modifier
 * makes listed living entities translucent, and a HUD pass draws a plate meter, an influence
 * banner, alert lines with direction markers and a reading panel. Both paths reread the JSON each
 * frame and act only while OccultClient.recent() is true. register must be given the mod event bus
 * so the modifier is installed, while hud takes a RenderGuiEvent.Post and is hooked up by other
 * code.
 */
package br.com.dalnoren.client;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public final class MentalPresentation {
    static void register(IEventBus bus) {
        bus.addListener(MentalPresentation::modifiers);
    }

    /**
     * Returns an empty set when "mind" is absent. Otherwise it keeps at most 12 distinct UUIDs
     * from "deemphasized": duplicates do not count toward the cap, later entries are ignored once
     * it is reached, and entries that are not UUID strings are skipped by the catch.
     */
    public static Set<UUID> affected(JsonObject data) {
        HashSet<UUID> result = new HashSet<>();
        if (data.has("mind")) {
            for (JsonElement value : data.getAsJsonObject("mind").getAsJsonArray("deemphasized")) {
                try {
                    if (result.size() < 12) {
                        result.add(UUID.fromString(value.getAsString()));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return result;
    }

    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        // Runs for every living entity each time its render state is extracted, so the set is
        // rebuilt per entity per frame. TEXT mode, a missing player or stale occult data leave the
        // state untouched.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {
        }, (actor, state) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && OccultClient.recent() && ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT
                    && affected(OccultClient.data()).contains(actor.getUUID())) {
                // Marked invisible but not invisible to the viewer, so vanilla draws the body
                // translucent instead of hiding it. Clearing nameTag removes the floating name.
                state.isInvisible = true;
                state.isInvisibleToPlayer = false;
                state.nameTag = null;
            }
        });
    }

    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every part below needs a world, no open screen, a visible HUD, the mod's HUD switch and
        // recent occult data.
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) {
            return;
        }
        JsonObject data = OccultClient.data();
        if (!data.has("mind")) {
            return;
        }
        JsonObject mind = data.getAsJsonObject("mind");
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        // Eight 3x3 squares, 5 px apart, just under the crosshair. The value is rounded up, so 2.1
        // lights three squares, and any value of 8 or more lights all of them.
        if (mind.has("plates") && mind.get("plates").getAsDouble() > 0) {
            int amount = (int) Math.ceil(mind.get("plates").getAsDouble());
            for (int i = 0; i < 8; i++) {
                graphics.fill(cx - 20 + i * 5, cy + 20, cx - 17 + i * 5, cy + 23,
                        i < amount ? 0xFFE4C179 : 0xFF3C3427);
            }
        }
        // The banner shows while elapsed() is below influenceTicks, and that key is needed
        // whenever "influence" is present. It sits 66 px above centre but never above y = 10.
        if (mind.has("influence") && OccultClient.elapsed() < mind.get("influenceTicks").getAsLong()) {
            graphics.centeredText(mc.font, Component.translatable("lotm.mind.active",
                            Component.translatable("lotm.mind.influence." + mind.get("influence").getAsString())),
                    cx, Math.max(10, cy - 66), 0xFFDAC6E8);
        }
        // Alert text stacks from y = 12 and grows 11 px per wrapped line. Alerts whose ticks have
        // run out are skipped and take no space.
        int y = 12;
        for (JsonElement value : mind.getAsJsonArray("alerts")) {
            JsonObject alert = value.getAsJsonObject();
            if (OccultClient.elapsed() >= alert.get("ticks").getAsLong()) {
                continue;
            }
            MutableComponent label = Component.translatable("lotm.mind.alert",
                    alert.get("source").getAsString(),
                    Component.translatable("lotm.mind.kind." + alert.get("kind").getAsString()));
            for (FormattedCharSequence line : mc.font.split(label, Math.min(230, graphics.guiWidth() - 20))) {
                graphics.text(mc.font, line, 10, y, 0xFFE3D0AA);
                y += 11;
            }
            // Marker on a ring around the crosshair pointing toward the alert source
            double dx = alert.get("x").getAsDouble() - mc.player.getX();
            double dz = alert.get("z").getAsDouble() - mc.player.getZ();
            // atan2(-dx, dz) gives the source's direction as a yaw angle. Subtracting the player's
            // yaw and wrapping makes 0 mean straight ahead and 90 mean to the right. For example,
            // a source dead ahead puts the marker at (cx, cy - 31), and bearing 90 puts it at (cx
            // + 31, cy).
            double bearing = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-dx, dz)) - mc.player.getYRot());
            int tx = cx + (int) (Math.sin(Math.toRadians(bearing)) * 31);
            int ty = cy - (int) (Math.cos(Math.toRadians(bearing)) * 31);
            graphics.outline(tx - 2, ty - 2, 5, 5, 0xFFE3D0AA);
        }
        if (mind.has("reading")) {
            JsonObject reading = mind.getAsJsonObject("reading");
            // The reading shows for 60 game ticks after "at", measured with level game time rather
            // than OccultClient.elapsed().
            if (mc.level.getGameTime() - reading.get("at").getAsLong() <= 60) {
                MutableComponent label = Component.translatable("lotm.mind.reading",
                        Component.translatable("lotm.mind.kind." + reading.get("kind").getAsString()),
                        reading.get("intensity").getAsInt());
                // The panel is at most 190 px wide and at most half the screen minus 20, and it is
                // skipped at 80 or less. A 300 px wide GUI gives 130, while one 200 px wide or
                // narrower draws nothing.
                int width = Math.min(190, graphics.guiWidth() / 2 - 20);
                if (width > 80) {
                    ArrayList<FormattedCharSequence> lines = new ArrayList<>();
                    if (reading.has("label")) {
                        lines.addAll(mc.font.split(Component.literal(reading.get("label").getAsString()), width - 10));
                    }
                    lines.addAll(mc.font.split(label, width - 10));
                    // Right-aligned with an 8 px margin and placed 90 px above centre, but no
                    // higher than y = 12. The optional label lines come before the kind and
                    // intensity line.
                    int left = graphics.guiWidth() - width - 8;
                    int top = Math.max(12, cy - 90);
                    // A dark box sized to the line count, then a one-pixel gold rule along its top
                    // edge.
                    graphics.fill(left - 4, top - 4, left + width, top + lines.size() * 11 + 4, 0xE0080B13);
                    graphics.fill(left - 4, top - 4, left + width, top - 3, 0xFFC2A576);
                    for (FormattedCharSequence line : lines) {
                        graphics.text(mc.font, line, left, top, 0xFFE5DDD1);
                        top += 11;
                    }
                }
            }
        }
    }

    private MentalPresentation() {
    }
}
