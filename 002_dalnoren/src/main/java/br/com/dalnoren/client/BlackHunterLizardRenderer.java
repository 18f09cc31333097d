/*
 * Renders the black hunter lizard as a mob, baking a bone-only mesh registered under LAYER and
 * texturing it by species id. Each frame extractRenderState copies the creature's visual phase,
 * the time spent in that phase and the species' windup, attack and recovery lengths into State,
 * the render state the BlackHunterLizardModel is built on. layers must register the definition
 * before any renderer is constructed, because the constructor bakes LAYER.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.BlackHunterLizardModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renderer of the black hunter lizard species, with its own model and phase timings from the
 * species catalogue.
 */
public final class BlackHunterLizardRenderer<T extends Mob>
        extends MobRenderer<T, BlackHunterLizardRenderer.State, BlackHunterLizardModel> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", "black_hunter_lizard"), "main");

    /**
     * Runs during layer-definition registration; the constructor's bakeLayer relies on this entry
     * existing.
     */
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, BlackHunterLizardRenderer::createLayer);
    }

    /**
     * Blank placeholder mesh: the lizard's generated art is missing, so only the bones the model
     * looks up (root/body/neck/head) are present, without boxes.
     */
    static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // With no rotations the offsets simply add up: root at y 24, body at 19, neck at (0, 18,
        // -5), head at (0, 18, -8).
        PartDefinition bone_root = mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -5.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_neck = bone_body.addOrReplaceChild("neck", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -1.0F, -5.0F, 0.0F, 0.0F, 0.0F));
        bone_neck.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -3.0F, 0.0F, 0.0F, 0.0F));
        // The 64 by 64 texture size is declared even though the mesh has no boxes to map onto it.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public BlackHunterLizardRenderer(EntityRendererProvider.Context context) {
        // The lizard's collision box is 0.6 wide, so the shadow radius is 0.3.
        super(context, new BlackHunterLizardModel(context.bakeLayer(LAYER)), 0.3F);
    }

    @Override public State createRenderState() { return new State(); }

    /**
     * Named by species id like the other catalogue skins: lotm:textures/entity/creatures/black_hunter_lizard.png.
     */
    @Override public Identifier getTextureLocation(State state) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/black_hunter_lizard.png");
    }

    /**
     * The default box is passed through AnatomicalCreatureRenderer.visualBounds before culling
     * decides whether to draw.
     */
    @Override protected AABB getBoundingBoxForCulling(T actor, float partial) {
        return AnatomicalCreatureRenderer.visualBounds(super.getBoundingBoxForCulling(actor, partial));
    }

    @Override public void extractRenderState(T actor, State state, float partial) {
        super.extractRenderState(actor, state, partial);
        // The species is registered as a SpecimenActor, so this cast holds for every lizard.
        var visual = (ExpansionCreatureContent.SpecimenActor) actor;
        var species = ExpansionCreatureCatalog.INSTANCE.species(visual.speciesId());
        state.phase = visual.visualPhase();
        // Elapsed time is built from the current game time, the tick the phase started and the
        // partial tick, so it moves between whole ticks.
        state.phaseElapsed = CreaturePhaseClock.elapsed(actor.level().getGameTime(), visual.visualPhaseStarted(), partial);
        // These catalogue values replace the State defaults on every frame, so a species' timings
        // apply from its first rendered frame.
        state.windupTicks = species.telegraphTicks();
        state.attackTicks = species.attackTicks();
        state.recoveryTicks = species.recoveryTicks();
    }

    public static final class State extends LivingEntityRenderState {
        public int phase;
        /**
         * Defaults only hold until the first extractRenderState call overwrites them from the
         * species catalogue.
         */
        public int windupTicks = 24, attackTicks = 30, recoveryTicks = 64;
        public float phaseElapsed;
    }
}
