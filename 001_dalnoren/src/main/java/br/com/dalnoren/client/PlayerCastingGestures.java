/*
 * Registers a render-state modifier for living entity renderers that poses both arms during a
 * casting cue. For avatar states not using an item, riding, swimming or gliding, and not in text
 * mode, it samples gesture angles at the cue's progress, mirrors them for left-handed entities,
 * and stores them under CastingPoseApplier.POSE with both arm poses set to a custom enum value.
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

final class PlayerCastingGestures {
	/**
	 * Looked up by name at class load; valueOf throws if no such constant exists.
	 */
	private static final HumanoidModel.ArmPose CAST = HumanoidModel.ArmPose.valueOf("LOTM_ACTION_CAST");

	static void register(IEventBus bus) {
		bus.addListener(PlayerCastingGestures::modifiers);
	}

	private static void modifiers(RegisterRenderStateModifiersEvent event) {
		event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {
		}, (actor, state) -> {
			// Cleared first so that entities skipped below render without stale angles.
			state.setRenderData(CastingPoseApplier.POSE, null);
			if (!(state instanceof AvatarRenderState avatar) || actor.isUsingItem()
					|| actor.isPassenger() || actor.isSwimming() || actor.isFallFlying()
					|| ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.TEXT) return;
			var cue = ClientActionEffects.gesture(actor.getUUID());
			if (cue == null) return;
			// Started at tick 100 with duration 20, tick 110 gives 0.5; a duration of 0 is treated
			// as 1.
			double progress = Math.clamp((double) (actor.level().getGameTime() - cue.visual().startedTick())
					/ Math.max(1, cue.durationTicks()), 0.0, 1.0);
			float[] angles = CastingGesture.sample(cue.visual().profile(), progress);
			if (actor.getMainArm() == HumanoidArm.LEFT) angles = CastingGesture.mirror(angles);
			state.setRenderData(CastingPoseApplier.POSE, angles);
			avatar.rightArmPose = CAST;
			avatar.leftArmPose = CAST;
		});
	}
}
