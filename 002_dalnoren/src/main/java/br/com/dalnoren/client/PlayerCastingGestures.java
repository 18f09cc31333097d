/*
 * Registers a render-state modifier for living entity renderers that poses player avatars during
 * casting gestures. For each entity state it first clears the pose data. It then samples the
 * casting profile of the entity's gesture cue at the cue's progress and stores the result under
 * the CastingPoseApplier.POSE key, and sets both arm poses to the custom CAST pose.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.CastingGesture;

import com.google.common.reflect.TypeToken;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Poses the arms of player render states from the casting gesture of their active skill cue.
 */
final class PlayerCastingGestures {
    /**
     * The enum constant must exist when this class initializes, or valueOf throws
     * IllegalArgumentException.
     */
    private static final HumanoidModel.ArmPose CAST = HumanoidModel.ArmPose.valueOf("LOTM_ACTION_CAST");

    static void register(IEventBus bus) {
        bus.addListener(PlayerCastingGestures::modifiers);
    }

    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(
            new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
            (actor, state) -> {
                // Clears the pose every time, so an entity without a current gesture carries no
                // pose from earlier.
                state.setRenderData(CastingPoseApplier.POSE, null);
                // Skips entities that are using an item, riding, swimming or gliding, and skips
                // all entities when the visual mode is TEXT.
                if (state instanceof AvatarRenderState avatar
                        && !actor.isUsingItem() && !actor.isPassenger() && !actor.isSwimming()
                        && !actor.isFallFlying()
                        && ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT) {
                    LotmNetwork.SkillCue cue = ClientActionEffects.gesture(actor.getUUID());
                    if (cue == null) return;
                    // Progress is elapsed ticks over duration, clamped to 0..1, and the divisor is
                    // at least 1. For example, starting at 100 with duration 20 gives 0.5 at tick
                    // 110.
                    double progress = Math.clamp(
                        (actor.level().getGameTime() - cue.visual().startedTick())
                            / (double) Math.max(1, cue.durationTicks()),
                        0, 1);
                    float[] pose = CastingGesture.sample(cue.visual().profile(), progress);
                    // Mirrors the sampled pose for left-handed entities.
                    if (actor.getMainArm() == HumanoidArm.LEFT) pose = CastingGesture.mirror(pose);
                    state.setRenderData(CastingPoseApplier.POSE, pose);
                    avatar.rightArmPose = CAST;
                    avatar.leftArmPose = CAST;
                }
            });
    }
}
