/*
 * Client hooks for stage effects. A render-state modifier hides item entities listed as veiled in
 * the occult data. An interaction hook swallows a sneak-use of a formula book on an enchanting
 * table. A HUD draws one status line and a paper-weapon gauge near the screen centre. The modifier
 * and the HUD read OccultClient.data() and act only while OccultClient.recent() is true. register
 * adds the modifier to the bus it is given and the interaction listener to the game bus.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.item.FormulaBookItem;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Client render modifiers and a compact stage HUD. */
public final class StagePresentation {
    static void register(IEventBus b) {
        b.addListener(StagePresentation::modifiers);
        NeoForge.EVENT_BUS.addListener(StagePresentation::studyInput);
    }

    // Sneak-using a formula book on an enchanting table is cancelled as a success when the archive ability is known.
    private static void studyInput(PlayerInteractEvent.RightClickBlock e) {
        var mc = Minecraft.getInstance();
        // The entity is compared against the client's own player object, so only this client's
        // clicks are cancelled.
        if (mc.player != null && e.getEntity() == mc.player && e.getHand() == InteractionHand.MAIN_HAND
                && mc.player.isShiftKeyDown() && mc.player.getMainHandItem().getItem() instanceof FormulaBookItem
                && e.getLevel().getBlockState(e.getPos()).is(Blocks.ENCHANTING_TABLE)
                && LotmClient.state().ability("revamp_white_tower_arquivo") != null) {
            // Cancelling stops the normal block and item handling of this click, and SUCCESS is
            // reported as the click's result.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Reads up to 32 veil uuids from foolStage.veils. Duplicates collapse in the set, and a
     * missing foolStage gives an empty set.
     */
    public static Set<UUID> veiled(JsonObject root) {
        var ids = new HashSet<UUID>();
        // Malformed data yields an empty set instead of an exception.
        try {
            if (root.has("foolStage")) {
                for (var v : root.getAsJsonObject("foolStage").getAsJsonArray("veils")) {
                    if (ids.size() >= 32) break;
                    ids.add(UUID.fromString(v.getAsJsonObject().get("uuid").getAsString()));
                }
            }
        } catch (RuntimeException ignored) {
            // One bad entry discards every uuid read so far, not just that entry.
            ids.clear();
        }
        return ids;
    }

    private static void modifiers(RegisterRenderStateModifiersEvent e) {
        e.registerEntityModifier(ItemEntityRenderer.class, (item, state) -> {
            // Hide veiled item entities.
            if (OccultClient.recent() && ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT
                    && veiled(OccultClient.data()).contains(item.getUUID())) {
                // Emptying the item state and count leaves nothing to draw, and the null name tag
                // drops the label too.
                state.item.clear();
                state.count = 0;
                state.nameTag = null;
            }
        });
    }

    public static void hud(RenderGuiEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) {
            return;
        }
        var root = OccultClient.data();
        Component status = null;
        if (root.has("research")) {
            var r = root.getAsJsonObject("research");
            if (r.get("reading").getAsBoolean()) {
                // Reading progress is shown as a percentage of 80; progress 40 gives 50 with
                // integer division.
                status = Component.translatable(r.get("paused").getAsBoolean()
                        ? "lotm.research.hud_paused" : "lotm.research.hud",
                        r.get("progress").getAsInt() * 100 / 80);
            }
        }
        // The fool-stage status is assigned after the research status, so a debt or recording
        // message replaces the research line.
        if (root.has("foolStage")) {
            var r = root.getAsJsonObject("foolStage");
            if (r.get("debt").getAsDouble() > 0) {
                // Locale.ROOT keeps a dot as the decimal separator; a debt of 2.345 shows as 2.3.
                status = Component.translatable("lotm.foolstage.debt_hud",
                        String.format(Locale.ROOT, "%.1f", r.get("debt").getAsDouble()));
            } else if (r.get("recording").getAsBoolean()) {
                status = Component.translatable("lotm.foolstage.recording");
            }
        }
        if (root.has("paper")) {
            var paper = root.getAsJsonObject("paper");
            if (paper.get("weapon").getAsBoolean()) {
                var g = e.getGuiGraphics();
                int cx = g.guiWidth() / 2;
                int cy = g.guiHeight() / 2;
                // Integrity is rounded up, so 2.3 lights 3 of the 8 segments, and 8 or more lights
                // all of them.
                int amount = (int) Math.ceil(paper.get("integrity").getAsDouble());
                // Paper weapon integrity gauge.
                for (int i = 0; i < 8; i++) {
                    // Each segment is 3 pixels wide on a 5-pixel pitch, so the gauge spans 38
                    // pixels centred on the screen.
                    g.fill(cx - 19 + i * 5, cy + 23, cx - 16 + i * 5, cy + 26,
                            i < amount ? 0xFFEDE5CE : 0xFF3B3730);
                }
            }
        }
        if (status != null) {
            var g = e.getGuiGraphics();
            // At most one status line is drawn, placed below the paper gauge.
            g.centeredText(mc.font, status, g.guiWidth() / 2, g.guiHeight() / 2 + 34, 0xFFE4D1B1);
        }
    }

    private StagePresentation() {
    }
}
