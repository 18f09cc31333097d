/*
 * Draws the three bestiary creature kinds, each with a model baked from its own registered layer.
 * The static layers method registers one layer definition per GEOMETRY entry during the layer
 * event, and only afterwards can the constructor bake layer(id) for a kind. Each frame,
 * extractRenderState copies the entity's phase, the time spent in it and the kind's timings into
 * the shared AnatomicalCreatureRenderer.State. The model reads these to pose the creature.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AnatomicalCreatureModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.client.model.generated.GrazedAbominationGeometry;
import br.com.dalnoren.client.model.generated.HollowMarionetteGeometry;
import br.com.dalnoren.client.model.generated.IronboundWraithGeometry;
import br.com.dalnoren.world.bestiary.BestiaryEntity;
import br.com.dalnoren.world.bestiary.BestiaryTactics;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws the bestiary creatures with their "_0750" geometry and texture. The id must be a GEOMETRY
 * key, one per BestiaryKind.
 */
public final class BestiaryRenderer extends MobRenderer<BestiaryEntity, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {
    /**
     * These keys are both the layers that get registered and the only ids the constructor can
     * bake; any other id has no layer definition.
     */
    public static final Map<String, Supplier<LayerDefinition>> GEOMETRY = Map.of(
            "hollow_marionette", HollowMarionetteGeometry::createLayer,
            "grazed_abomination", GrazedAbominationGeometry::createLayer,
            "ironbound_wraith", IronboundWraithGeometry::createLayer);
    /**
     * Fixed at construction and reused on every frame to build the texture path.
     */
    private final String id;

    /**
     * For example, hollow_marionette gives lotm:hollow_marionette_0750 with layer main.
     */
    public static ModelLayerLocation layer(String id) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", id + "_0750"), "main");
    }

    /**
     * This has to run on RegisterLayerDefinitions, before any BestiaryRenderer is built.
     */
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        GEOMETRY.forEach((id, geometry) -> event.registerLayerDefinition(layer(id), geometry));
    }

    public BestiaryRenderer(EntityRendererProvider.Context context, String id) {
        // The abomination is the widest kind (1.5) and gets a 0.75 shadow; the others 0.5.
        super(context, new AnatomicalCreatureModel(context.bakeLayer(layer(id)), id), id.equals("grazed_abomination") ? 0.75F : 0.5F);
        this.id = id;
    }

    @Override
    public AnatomicalCreatureRenderer.State createRenderState() {
        return new AnatomicalCreatureRenderer.State();
    }

    @Override
    public Identifier getTextureLocation(AnatomicalCreatureRenderer.State state) {
        // For example, ironbound_wraith gives
        // lotm:textures/entity/creatures/ironbound_wraith_0750.png.
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/" + id + "_0750.png");
    }

    @Override
    protected AABB getBoundingBoxForCulling(BestiaryEntity entity, float partial) {
        // The usual culling box is passed through AnatomicalCreatureRenderer.visualBounds, and
        // that result decides whether the creature is drawn.
        return AnatomicalCreatureRenderer.visualBounds(super.getBoundingBoxForCulling(entity, partial));
    }

    @Override
    public void extractRenderState(BestiaryEntity entity, AnatomicalCreatureRenderer.State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.phase = entity.phase();
        // Elapsed time is measured from the entity's phaseStart to the current game time, with the
        // partial tick passed along.
        state.phaseElapsed = CreaturePhaseClock.elapsed(entity.level().getGameTime(), entity.phaseStart(), partial);
        // Windup and recovery come from the kind; the strike holds for the fixed attack ticks.
        state.windupTicks = entity.kind.warning;
        state.attackTicks = BestiaryTactics.ATTACK_TICKS;
        state.recoveryTicks = entity.kind.recovery;
    }
}
