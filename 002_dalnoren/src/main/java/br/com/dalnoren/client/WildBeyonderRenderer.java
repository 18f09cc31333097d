/*
 * Renders wild beyonders. extractRenderState copies entity data into a State each frame: the skin
 * index, the slim flag, the arm poses, the outfit, and corruption timers smoothed with
 * partialTick. submit either draws the player-shaped model with its item, equipment, outfit and
 * insignia layers, picking the wide or slim WildModel, or, once corrupted, draws a per-pathway
 * CorruptedBeyonderModel that grows during emergence while the human body shrinks away beneath it.
 * The culling box is inflated, more in the corrupted case, so drawing that reaches past the hitbox
 * is not culled early.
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
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders wild beyonders with a player-shaped body, or as their corrupted form
 * once corruption has taken hold.
 */
public final class WildBeyonderRenderer
        extends MobRenderer<WildBeyonderEntity, WildBeyonderRenderer.State, WildBeyonderRenderer.WildModel> {
    /**
     * Only the array's length is used here, to wrap the skin variant into 0 to 7.
     */
    private static final String[] SKINS = { "scholar", "ranger", "occultist", "duelist", "mariner", "alchemist", "warden", "mystic" };
    /**
     * wide is the model handed to the super constructor; slim is built separately, and submit
     * swaps between them.
     */
    private final WildModel wide;
    private final WildModel slim;
    /**
     * Cache of corrupted meshes keyed by pathway, filled the first time each pathway is drawn.
     */
    private final Map<String, CorruptedBeyonderModel> corruptedModels = new HashMap<>();

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WildBeyonderContent.TYPE.get(), WildBeyonderRenderer::new);
    }

    public WildBeyonderRenderer(EntityRendererProvider.Context context) {
        super(context, new WildModel(false), 0.5F);
        wide = model;
        slim = new WildModel(true);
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
        // The corrupted form's box is inflated by 2.0, 1.5 and 2.0 blocks per side, and the normal
        // form's by 0.5, 0.65 and 0.5.
        return actor.corrupted() ? box.inflate(2.0, 1.5, 2.0)
                : box.inflate(0.5, 0.65, 0.5);
    }

    @Override
    public void extractRenderState(WildBeyonderEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);
        // floorMod keeps the index non-negative, so a variant of -1 maps to 7.
        state.skinVariant = Math.floorMod(entity.skinVariant(), SKINS.length);
        state.extractGesture(entity, partialTick);
        state.slim = entity.slim();
        BeyonderOutfitLayer.extract(entity, state, entity.pathway(), entity.sequence());
        state.corrupted = entity.corrupted();
        state.pathway = entity.pathway();
        state.corruptSequence = entity.sequence();
        state.corruptAttack = entity.corruptionAttack();
        state.corruptHasOwner = !entity.corruptionOwner().isEmpty();
        // Ticks since the attack began, plus the partial tick, clamped so a start time still in
        // the future reads as zero.
        state.corruptAttackElapsed = Math.max(0F,
                entity.level().getGameTime() - entity.corruptionAttackStarted() + partialTick);
        // The emergence timer drives both the corrupted mesh's growth and the human body's
        // shrinking in submit.
        state.emergenceElapsed = CorruptionForm.elapsed(entity.level().getGameTime(),
                entity.corruptionStarted(), partialTick);
        // hurtTime counts down, so subtracting partialTick interpolates within the frame; the
        // clamp stops it at zero, as with castTicks.
        state.corruptHurt = Math.max(0F, entity.hurtTime - partialTick);
        state.castTicks = Math.max(0F, entity.castTicks() - partialTick);
        state.hasSpell = !entity.currentAbility().isBlank();
        // Arm poses are only EMPTY or ITEM, decided by whether that arm holds a stack.
        state.leftArmPose = entity.getItemHeldByArm(HumanoidArm.LEFT).isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.rightArmPose = entity.getItemHeldByArm(HumanoidArm.RIGHT).isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public Identifier getTextureLocation(State state) {
        // Every corrupted form uses one shared atlas texture whatever its pathway.
        if (state.corrupted)
            return Identifier.fromNamespaceAndPath("lotm", "textures/entity/corruption/atlas_0290.png");
        return HumanSkins.skin(state.skinVariant, state.slim);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.corrupted) {
            // The corrupted branch returns without calling super.submit, so it handles
            // invisibility itself.
            if (state.isInvisibleToPlayer) return;
            CorruptionForm form = new CorruptionForm(state.pathway, state.corruptSequence);
            CorruptedBeyonderModel mesh = corruptedModels.computeIfAbsent(
                    state.pathway, CorruptedBeyonderModel::new);
            Identifier skin = getTextureLocation(state);
            float growth = CorruptionForm.growth(state.emergenceElapsed);
            // Growth runs the size from 2.5% to 100% of the form's scale; at growth 0.5 the factor
            // is 0.025 + 0.4875 = 0.5125.
            float size = form.scale() * (0.025F + 0.975F * growth);
            float human = CorruptionForm.humanScale(state.emergenceElapsed);
            // The human body is drawn only while the corruption has no owner and its scale is
            // above 0.001, so it disappears by shrinking.
            if (!state.corruptHasOwner && human > 0.001F) {
                WildModel ordinary = state.slim ? slim : wide;
                pose.pushPose();
                try {
                    pose.rotateDegrees(Axis.YP, 180F - state.bodyRot);
                    // The negative x and y scale and the -1.501 lift mirror the usual
                    // living-entity transform, so the model stands upright on the ground.
                    pose.scale(-human, -human, human);
                    pose.translate(0, -1.501, 0);
                    collector.submitModel(ordinary, state, pose,
                            RenderTypes.entityCutout(HumanSkins.skin(state.skinVariant, state.slim)),
                            state.lightCoords, LivingEntityRenderer.getOverlayCoords(state, 0F),
                            0xFFFFFFFF, null, state.outlineColor);
                } finally {
                    // Popping in finally keeps the pose stack balanced even if submission throws.
                    pose.popPose();
                }
            }
            pose.pushPose();
            try {
                // Applied before scaling, so it is in world units: at growth 0 the mesh is raised
                // 0.8 blocks, and it settles to the ground by full growth.
                pose.translate(0, (1F - growth) * 0.8, 0);
                pose.rotateDegrees(Axis.YP, 180F - state.bodyRot);
                pose.scale(-size, -size, size);
                pose.translate(0, -1.501, 0);
                collector.submitModel(mesh, state, pose,
                        RenderTypes.entityCutout(skin), state.lightCoords,
                        LivingEntityRenderer.getOverlayCoords(state, 0F),
                        0xFFFFFFFF, null, state.outlineColor);
            } finally { pose.popPose(); }
            return;
        }
        // The model field is set each frame before super.submit, so the body and the layers use
        // the matching wide or slim arms.
        model = state.slim ? slim : wide;
        super.submit(state, pose, collector, camera);
    }

    public static final class State extends HumanRenderState {
        public boolean hasSpell;
        public boolean corruptHasOwner;
        public float castTicks;
        /**
         * Defaults hold until extractRenderState overwrites them: sequence 9 and an emergence time
         * of 100.
         */
        public int corruptSequence = 9;
        public int corruptAttack;
        public float emergenceElapsed = 100.0F;
        public float corruptAttackElapsed;
        public float corruptHurt;
    }

    public static final class WildModel extends HumanModel<State> {
        WildModel(boolean slim) {
            // Bakes the player mesh, wide or slim, against a 64 by 64 texture.
            super(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim);
        }
    }
}
