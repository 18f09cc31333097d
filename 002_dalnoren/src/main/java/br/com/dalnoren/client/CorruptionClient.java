/*
 * Gives player avatars a trembling, shrinking distortion while they are inside a corrupted wild
 * beyonder body they own, and darkens the local player's screen edges over the same window. A
 * render-state modifier finds the matching body each frame and stores its elapsed ticks under
 * CLOCK. The pre-render avatar listener reads that value back and bends the pose stack. The screen
 * listener runs its own search around the local player. Both effects end once 100 ticks have
 * passed since corruption started.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.occult.CorruptionForm;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

final class CorruptionClient {
    /**
     * Per-render-state slot holding the elapsed corruption ticks for one avatar; null means no
     * distortion is drawn this frame.
     */
    private static final ContextKey<Float> CLOCK = new ContextKey<>(
            Identifier.fromNamespaceAndPath("lotm", "corruption_emergence"));

    /**
     * The bus passed in must deliver the render-state modifier registration event; the two render
     * listeners go on the game event bus instead.
     */
    static void register(IEventBus bus) {
        bus.addListener(CorruptionClient::modifiers);
        NeoForge.EVENT_BUS.addListener(CorruptionClient::avatar);
        NeoForge.EVENT_BUS.addListener(CorruptionClient::screen);
    }

    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() { },
                (actor, state) -> {
                    // Cleared before any check, so a value from an earlier extraction can never
                    // survive when no body matches now.
                    state.setRenderData(CLOCK, null);
                    // Only player avatar states are touched, and nothing is stored in TEXT mode,
                    // so avatar() also stays inert in that mode.
                    if (!(state instanceof AvatarRenderState)
                            || ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.TEXT) {
                        return;
                    }
                    // The search box is the actor's bounds grown by 2 blocks on each side.
                    // Ownership is a string comparison against the actor's UUID text.
                    for (WildBeyonderEntity body : actor.level().getEntitiesOfClass(
                            WildBeyonderEntity.class, actor.getBoundingBox().inflate(2),
                            b -> b.corrupted() && b.corruptionOwner().equals(actor.getUUID().toString()))) {
                        float age = CorruptionForm.elapsed(
                                actor.level().getGameTime(), body.corruptionStarted(), 0);
                        // A squared distance under 2.25 means within 1.5 blocks. The first body
                        // that is both close enough and younger than 100 ticks wins, and the loop
                        // stops there.
                        if (age < 100 && actor.distanceToSqr(body) < 2.25) {
                            state.setRenderData(CLOCK, age);
                            break;
                        }
                    }
                });
    }

    private static void avatar(RenderLivingEvent.Pre<?, ?, ?> event) {
        Float age = event.getRenderState().getRenderData(CLOCK);
        if (age == null) {
            return;
        }
        // FULL mode gets the whole motion and any other mode that reaches here gets 30 percent of
        // it.
        float force = ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.FULL ? 1 : 0.3f;
        PoseStack pose = event.getPoseStack();
        // A sine wobble that ramps in over the first 20 ticks and fades linearly to zero at 100.
        // At age 10 the envelope is 0.5 × 0.9 = 0.45 before force is applied.
        float tremor = (float) Math.sin(age * 2.9) * Math.min(1, age / 20) * (1 - age / 100) * force;
        pose.translate(tremor * 0.018, 0, 0);
        pose.rotateDegrees(Axis.ZP, tremor * 3);
        pose.rotateDegrees(Axis.XP, (float) Math.sin(age * 0.7) * force * 2);
        // Smoothstep from age 80 to 100. At age 90 the raw value is 0.5 and the eased value is 0.5
        // × 0.5 × (3 − 1) = 0.5.
        float recovery = Math.clamp((age - 80) / 20, 0, 1);
        recovery = recovery * recovery * (3 - 2 * recovery);
        // The body shrinks by up to 23 percent times growth(age), and recovery scales that back
        // out, so the avatar is full size again at age 100.
        float scale = 1 - 0.23f * CorruptionForm.growth(age) * (1 - recovery);
        pose.scale(scale, scale, scale);
    }

    private static void screen(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The vignette only draws in FULL mode with madness visuals on, with no screen open and
        // the HUD shown.
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !ClientSkillEffects.madnessVisuals()
                || ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.FULL) {
            return;
        }
        for (WildBeyonderEntity body : mc.level.getEntitiesOfClass(WildBeyonderEntity.class,
                mc.player.getBoundingBox().inflate(2),
                b -> b.corrupted() && b.corruptionOwner().equals(mc.player.getUUID().toString()))) {
            float age = CorruptionForm.elapsed(mc.level.getGameTime(), body.corruptionStarted(), 0);
            if (age >= 100) {
                continue;
            }
            GuiGraphicsExtractor g = event.getGuiGraphics();
            int w = g.guiWidth(), h = g.guiHeight();
            // Opacity follows half a sine wave over 100 ticks. It is 0 at both ends and peaks at
            // 18 at age 50; at age 25 it is about 12.
            int alpha = (int) (18 * Math.sin(Math.PI * age / 100));
            // Draws 18 nested one-pixel frames, each as top, bottom, left and right strips. Frame
            // n has alpha × (18 − n) / 18, so the outermost frame is darkest and the innermost is
            // faintest.
            for (int n = 0; n < 18; n++) {
                int c = ((int) (alpha * (18 - n) / 18f) << 24) | 0x170e22;
                g.fill(n, n, w - n, n + 1, c);
                g.fill(n, h - n - 1, w - n, h - n, c);
                g.fill(n, n, n + 1, h - n, c);
                g.fill(w - n - 1, n, w - n, h - n, c);
            }
            // Only the first young body draws a vignette, so overlapping bodies never stack
            // darkness.
            break;
        }
    }

    private CorruptionClient() {
    }
}
