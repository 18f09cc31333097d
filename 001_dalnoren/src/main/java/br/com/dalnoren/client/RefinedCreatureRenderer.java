/*
 * Draws creatures that have their own geometry and texture, keyed by a species id string. layers
 * registers one model layer per GEOMETRY entry, and the constructor bakes the layer for its id, so
 * an id must be a GEOMETRY key registered before renderers are built. Each frame,
 * extractRenderState copies the actor's visual phase and its species' timing into the shared
 * render state that AnatomicalCreatureModel reads.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AnatomicalCreatureModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.client.model.generated.FireBirdGeometry;
import br.com.dalnoren.client.model.generated.SpiritContractBirdGeometry;
import br.com.dalnoren.client.model.generated.ThousandFaceHunterGeometry;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Renderer for creatures with dedicated geometry and textures. */
public final class RefinedCreatureRenderer<T extends Mob>
        extends MobRenderer<T, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {
    /**
     * fire_bird and divine_sun_bird share one geometry, but each id still gets its own layer
     * location and texture.
     */
    public static final Map<String, Supplier<LayerDefinition>> GEOMETRY = Map.of(
            "fire_bird", FireBirdGeometry::createLayer,
            "divine_sun_bird", FireBirdGeometry::createLayer,
            "spirit_contract_bird", SpiritContractBirdGeometry::createLayer,
            "thousand_face_hunter", ThousandFaceHunterGeometry::createLayer);

    private final String id;

    public static ModelLayerLocation layer(String id) {
        // The layer path and texture path use the same id suffix, so both must be renamed
        // together.
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", id + "_0180"), "main");
    }

    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        GEOMETRY.forEach((id, geometry) -> event.registerLayerDefinition(layer(id), geometry));
    }

    public RefinedCreatureRenderer(EntityRendererProvider.Context context, String id) {
        // Shadow radius is 0.30.
        super(context, new AnatomicalCreatureModel(context.bakeLayer(layer(id)), id), 0.30f);
        this.id = id;
    }

    @Override
    public AnatomicalCreatureRenderer.State createRenderState() {
        return new AnatomicalCreatureRenderer.State();
    }

    @Override
    public Identifier getTextureLocation(AnatomicalCreatureRenderer.State state) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/" + id + "_0180.png");
    }

    @Override
    protected AABB getBoundingBoxForCulling(T actor, float partial) {
        // The culling box is passed through AnatomicalCreatureRenderer.visualBounds, so the
        // creature is not culled by the entity's own hitbox alone.
        return AnatomicalCreatureRenderer.visualBounds(super.getBoundingBoxForCulling(actor, partial));
    }

    @Override
    public void extractRenderState(T actor, AnatomicalCreatureRenderer.State state, float partial) {
        super.extractRenderState(actor, state, partial);
        // The cast requires every actor using this renderer to implement SpecimenActor; any other
        // mob fails here with ClassCastException.
        var contract = (ExpansionCreatureContent.SpecimenActor) actor;
        var species = ExpansionCreatureCatalog.INSTANCE.species(contract.speciesId());
        state.phase = contract.visualPhase();
        // Elapsed phase time comes from the level's game time, the tick the phase started and the
        // partial tick.
        state.phaseElapsed = CreaturePhaseClock.elapsed(
                actor.level().getGameTime(), contract.visualPhaseStarted(), partial);
        // Windup, attack and recovery lengths come from the species entry and are copied on every
        // frame.
        state.windupTicks = species.telegraphTicks();
        state.attackTicks = species.attackTicks();
        state.recoveryTicks = species.recoveryTicks();
    }
}
