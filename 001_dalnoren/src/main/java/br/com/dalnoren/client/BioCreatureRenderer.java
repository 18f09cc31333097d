package br.com.dalnoren.client;

import br.com.dalnoren.revamp.BioCreature;
import br.com.dalnoren.revamp.BiologicalLab;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders the creatures bred in the biological lab. Each kind (the recipe of that index: ossuary,
 * cinder, thorn) has its own layer and texture; the model leans back while winding up and lunges
 * on the strike.
 */
public final class BioCreatureRenderer extends MobRenderer<BioCreature, BioCreatureRenderer.State, BioCreatureRenderer.Model> {
    /**
     * One model per kind, indexed like BiologicalLab.RECIPES; submit picks the state's kind.
     */
    private final Model[] models = new Model[BiologicalLab.RECIPES.size()];

    /**
     * For example, the cinder kind gives layer lotm:bred_cinder with part main.
     */
    public static ModelLayerLocation layer(int kind) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", "bred_" + BiologicalLab.RECIPES.get(kind).id()), "main");
    }

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BioCreature.TYPE.get(), BioCreatureRenderer::new);
    }

    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (int kind = 0; kind < BiologicalLab.RECIPES.size(); kind++) event.registerLayerDefinition(layer(kind), BioCreatureRenderer::createLayer);
    }

    /**
     * Blank placeholder mesh: the creatures' generated art is missing, so only the bones the model
     * moves are present, without boxes.
     */
    static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition bone_root = mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -10.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_body.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -4.0F, -7.0F, 0.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    public BioCreatureRenderer(EntityRendererProvider.Context context) {
        // The creature is 1.1 wide, so the shadow radius is 0.55.
        super(context, new Model(context.bakeLayer(layer(0))), 0.55F);
        models[0] = model;
        for (int kind = 1; kind < models.length; kind++) models[kind] = new Model(context.bakeLayer(layer(kind)));
    }

    @Override public State createRenderState() { return new State(); }

    @Override public Identifier getTextureLocation(State state) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/bred_" + BiologicalLab.RECIPES.get(state.kind).id() + ".png");
    }

    @Override public void extractRenderState(BioCreature creature, State state, float partial) {
        super.extractRenderState(creature, state, partial);
        // The synced kind is clamped to 0..2 where it is set, so it always indexes a recipe.
        state.kind = Math.clamp(creature.kind(), 0, models.length - 1);
        state.phase = creature.phase();
    }

    /**
     * The model field is shared by every creature, so it is set to the state's kind before
     * super.submit draws with it.
     */
    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        model = models[state.kind];
        super.submit(state, pose, collector, camera);
    }

    public static final class State extends LivingEntityRenderState {
        public int kind;
        /**
         * 0 idle, 1 winding up (12 ticks before the hit), 2 striking.
         */
        public int phase;
    }

    public static final class Model extends EntityModel<State> {
        private final ModelPart body, head;

        Model(ModelPart root) {
            super(root);
            body = root.getChild("root").getChild("body");
            head = body.getChild("head");
        }

        @Override public void setupAnim(State state) {
            super.setupAnim(state);
            // Head look is clamped to ±30° yaw and ±20° pitch.
            head.yRot = (float) Math.toRadians(Math.clamp(state.yRot, -30.0F, 30.0F));
            head.xRot = (float) Math.toRadians(Math.clamp(state.xRot, -20.0F, 20.0F));
            // Walking bobs the body; the windup rears it back 0.35 rad and the strike lunges it
            // 0.45 rad forward.
            body.y += (float) Math.abs(Math.sin(state.walkAnimationPos * 0.6F)) * state.walkAnimationSpeed;
            body.xRot = state.phase == 1 ? -0.35F : state.phase == 2 ? 0.45F : 0.0F;
        }
    }
}
