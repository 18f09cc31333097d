/*
 * Renders the wild beyonder mob in one of three ways each frame: a corrupted form, a translucent
 * manifested soul, or a normal humanoid with its equipment and outfit layers. extractRenderState
 * copies everything submit needs from the entity into State, so submit reads only State. Wide and
 * slim body models are swapped into the base model field before the normal path. Corrupted meshes
 * are cached per pathway.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.CorruptedBeyonderModel;
import br.com.dalnoren.client.model.HumanModel;
import br.com.dalnoren.client.model.HumanRenderState;
import br.com.dalnoren.occult.CorruptionForm;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class WildBeyonderRenderer extends MobRenderer<WildBeyonderEntity, WildBeyonderRenderer.State, WildBeyonderRenderer.WildModel> {
	/**
	 * Only the array length is used here, to wrap skin variant indices.
	 */
	private static final String[] SKINS = { "scholar", "ranger", "occultist", "duelist",
		"mariner", "alchemist", "warden", "mystic" };
	private final WildModel wide;
	private final WildModel slim;
	/**
	 * One mesh per pathway string, created on first use in submit and kept for the renderer's
	 * lifetime.
	 */
	private final Map<String, CorruptedBeyonderModel> corruptedModels = new HashMap<>();

	public static void register(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(WildBeyonderContent.TYPE.get(), WildBeyonderRenderer::new);
	}

	public WildBeyonderRenderer(EntityRendererProvider.Context context) {
		super(context, new WildModel(false), .5f);
		// Kept separately because submit reassigns model between the two body shapes.
		wide = model;
		slim = new WildModel(true);
		// Layers run only on the normal path through super.submit; the corrupted and soul paths
		// return before it.
		addLayer(new ItemInHandLayer<>(this));
		addLayer(new HumanEquipmentLayer<>(this, context, false));
		addLayer(new HumanEquipmentLayer<>(this, context, true));
		addLayer(new BeyonderOutfitLayer<>(this));
		addLayer(new HumanInsigniaLayer<>(this));
	}

	@Override public State createRenderState() { return new State(); }

	@Override
	protected AABB getBoundingBoxForCulling(WildBeyonderEntity actor, float partial) {
		AABB box = super.getBoundingBoxForCulling(actor, partial);
		// Corrupted forms get a much larger culling box so their bigger mesh is not culled early.
		return actor.corrupted() ? box.inflate(2.0, 1.5, 2.0) : box.inflate(.5, .65, .5);
	}

	@Override
	public void extractRenderState(WildBeyonderEntity entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);
		// floorMod keeps negative variants in range; -1 becomes 7.
		state.skinVariant = Math.floorMod(entity.skinVariant(), SKINS.length);
		state.extractGesture(entity, partialTick);
		state.slim = entity.slim();
		state.manifestedSoul = entity.manifestedSoul();
		BeyonderOutfitLayer.extract(entity, state, entity.pathway(), entity.sequence());
		state.corrupted = entity.corrupted();
		state.pathway = entity.pathway();
		state.corruptSequence = entity.sequence();
		state.corruptAttack = entity.corruptionAttack();
		state.corruptHasOwner = !entity.corruptionOwner().isEmpty();
		// Ticks since the attack began, with partial-tick interpolation and clamped at zero.
		state.corruptAttackElapsed = Math.max(0, entity.level().getGameTime()
			- entity.corruptionAttackStarted() + partialTick);
		state.emergenceElapsed = CorruptionForm.elapsed(entity.level().getGameTime(),
			entity.corruptionStarted(), partialTick);
		// Subtracting the partial tick smooths these countdowns between ticks without letting them
		// go below zero.
		state.corruptHurt = Math.max(0, entity.hurtTime - partialTick);
		state.castTicks = Math.max(0, entity.castTicks() - partialTick);
		state.hasSpell = !entity.currentAbility().isBlank();
		state.leftArmPose = entity.getItemHeldByArm(HumanoidArm.LEFT)
			.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
		state.rightArmPose = entity.getItemHeldByArm(HumanoidArm.RIGHT)
			.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
	}

	@Override
	public Identifier getTextureLocation(State state) {
		// Every corrupted entity uses this single texture, whatever its pathway.
		if (state.corrupted) return Identifier.fromNamespaceAndPath("lotm",
			"textures/entity/corruption/atlas_0290.png");
		return HumanSkins.skin(state.skinVariant, state.slim);
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
			CameraRenderState camera) {
		if (state.corrupted) {
			if (state.isInvisibleToPlayer) return;
			CorruptionForm form = new CorruptionForm(state.pathway, state.corruptSequence);
			CorruptedBeyonderModel mesh = corruptedModels.computeIfAbsent(state.pathway, CorruptedBeyonderModel::new);
			Identifier skin = getTextureLocation(state);
			float growth = CorruptionForm.growth(state.emergenceElapsed);
			// The mesh grows from 2.5% of the form's scale to the full scale; a growth of 0.5
			// gives 0.5125 times the scale.
			float size = form.scale() * (.025f + .975f * growth);
			float human = CorruptionForm.humanScale(state.emergenceElapsed);
			// The ordinary human body shrinks away while the corrupted form grows in.
			if (!state.corruptHasOwner && human > .001f) {
				WildModel ordinary = state.slim ? slim : wide;
				pose.pushPose();
				try {
					pose.rotateDegrees(Axis.YP, 180 - state.bodyRot);
					// This is the same mirror flip and height offset the living entity renderer
					// applies to humanoid models, scaled by the human factor.
					pose.scale(-human, -human, human);
					pose.translate(0, -1.501, 0);
					collector.submitModel(ordinary, state, pose, RenderTypes.entityCutout(
						HumanSkins.skin(state.skinVariant, state.slim)), state.lightCoords,
						LivingEntityRenderer.getOverlayCoords(state, 0), -1, null, state.outlineColor);
				} finally { pose.popPose(); }
			}
			pose.pushPose();
			try {
				// The mesh starts 0.8 higher and settles to its normal height as growth reaches 1.
				pose.translate(0, (1 - growth) * .8, 0);
				pose.rotateDegrees(Axis.YP, 180 - state.bodyRot);
				pose.scale(-size, -size, size);
				pose.translate(0, -1.501, 0);
				collector.submitModel(mesh, state, pose, RenderTypes.entityCutout(skin), state.lightCoords,
					LivingEntityRenderer.getOverlayCoords(state, 0), -1, null, state.outlineColor);
			} finally { pose.popPose(); }
			return;
		}
		if (state.manifestedSoul) {
			if (state.isInvisibleToPlayer) return;
			pose.pushPose();
			try {
				pose.rotateDegrees(Axis.YP, 180 - state.bodyRot);
				pose.scale(-1, -1, 1);
				pose.translate(0, -1.501, 0);
				// Drawn with the translucent render type and a fixed colour value, with no layers
				// applied.
				collector.submitModel(state.slim ? slim : wide, state, pose,
					RenderTypes.entityTranslucent(getTextureLocation(state)), state.lightCoords,
					LivingEntityRenderer.getOverlayCoords(state, 0), -1432432933, null, state.outlineColor);
			} finally { pose.popPose(); }
			return;
		}
		// The matching body shape must be set before super.submit, because the base renderer and
		// its layers draw whatever model holds.
		model = state.slim ? slim : wide;
		super.submit(state, pose, collector, camera);
	}

	public static final class State extends HumanRenderState {
		public boolean hasSpell, corruptHasOwner, manifestedSoul;
		public float castTicks;
		/**
		 * These defaults hold until extractRenderState fills them in.
		 */
		public int corruptSequence = 9;
		public int corruptAttack;
		public float emergenceElapsed = 100;
		public float corruptAttackElapsed, corruptHurt;
	}

	public static final class WildModel extends HumanModel<State> {
		/**
		 * Built from the vanilla player mesh on a 64 by 64 texture, with slim choosing the thinner
		 * arms.
		 */
		WildModel(boolean slim) {
			super(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim),
				64, 64).bakeRoot(), slim);
		}
	}
}
