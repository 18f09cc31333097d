/*
 * Renders creatures from six fixed ids, each with its own generated geometry and a texture whose
 * path is built from the id. layers registers every geometry under the location that layer(id)
 * produces, and the constructor bakes that same location, so an instance only works for an id that
 * is a key of GEOMETRY. Each frame, extractRenderState fills the shared creature State with the
 * current attack phase, its elapsed time, and the windup, attack and recovery lengths. These
 * values come from either a VeilEnemy or an expansion specimen.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AnatomicalCreatureModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.client.model.generated.MagmaTitanGeometry;
import br.com.dalnoren.client.model.generated.MirrorHedgehogGeometry;
import br.com.dalnoren.client.model.generated.MirrorWraithGeometry;
import br.com.dalnoren.client.model.generated.ReliquaryGuardianGeometry;
import br.com.dalnoren.client.model.generated.SpectralSilkSpiderGeometry;
import br.com.dalnoren.client.model.generated.VeilHoundGeometry;
import br.com.dalnoren.world.enemy.EnemyKind;
import br.com.dalnoren.world.enemy.VeilEnemy;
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

public final class EnemyRenderer<T extends Mob> extends MobRenderer<T, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {
    /**
     * Map.of gives an immutable map with unspecified iteration order, which only affects the order
     * of registration in layers.
     */
    public static final Map<String, Supplier<LayerDefinition>> GEOMETRY = Map.of(
        "veil_hound", VeilHoundGeometry::createLayer,
        "reliquary_guardian", ReliquaryGuardianGeometry::createLayer,
        "mirror_wraith", MirrorWraithGeometry::createLayer,
        "spectral_silk_spider", SpectralSilkSpiderGeometry::createLayer,
        "magma_titan", MagmaTitanGeometry::createLayer,
        "mirror_hedgehog", MirrorHedgehogGeometry::createLayer
    );
    private final String id;

    public static ModelLayerLocation layer(String id) {
        // The suffix matches the texture name built in getTextureLocation. For example,
        // "veil_hound" yields layer lotm:veil_hound_0140 with part "main".
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", id + "_0140"), "main");
    }

    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        GEOMETRY.forEach((id, geometry) -> event.registerLayerDefinition(layer(id), geometry));
    }

    public EnemyRenderer(EntityRendererProvider.Context context, String id) {
        // Shadow radius is 0.65 for the magma titan and 0.4 for every other id.
        super(context, new AnatomicalCreatureModel(context.bakeLayer(layer(id)), id), id.equals("magma_titan") ? 0.65F : 0.4F);
        this.id = id;
    }

    @Override
    public AnatomicalCreatureRenderer.State createRenderState() {
        return new AnatomicalCreatureRenderer.State();
    }

    @Override
    public Identifier getTextureLocation(AnatomicalCreatureRenderer.State state) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/" + id + "_0140.png");
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partial) {
        // Culling uses AnatomicalCreatureRenderer.visualBounds applied to the vanilla box rather
        // than the raw hitbox.
        return AnatomicalCreatureRenderer.visualBounds(super.getBoundingBoxForCulling(entity, partial));
    }

    @Override
    public void extractRenderState(T entity, AnatomicalCreatureRenderer.State state, float partial) {
        super.extractRenderState(entity, state, partial);
        if (entity instanceof VeilEnemy enemy) {
            state.phase = enemy.phase();
            state.phaseElapsed = CreaturePhaseClock.elapsed(entity.level().getGameTime(), enemy.phaseStart(), partial);
            state.windupTicks = enemy.kind.warning;
            // Veil hounds get an 18-tick attack window, and all other veil enemies get 8.
            state.attackTicks = enemy.kind == EnemyKind.VEIL_HOUND ? 18 : 8;
            state.recoveryTicks = enemy.kind.recovery;
        } else {
            // Any mob that is not a VeilEnemy is assumed to be a specimen, so a mob of another
            // type would fail this cast.
            ExpansionCreatureContent.SpecimenActor specimen = (ExpansionCreatureContent.SpecimenActor) entity;
            // Species timings come from the catalog entry for the specimen's id rather than from
            // the entity.
            ExpansionCreatureCatalog.Species species = ExpansionCreatureCatalog.INSTANCE.species(specimen.speciesId());
            state.phase = specimen.visualPhase();
            state.phaseElapsed = CreaturePhaseClock.elapsed(entity.level().getGameTime(), specimen.visualPhaseStarted(), partial);
            state.windupTicks = species.telegraphTicks();
            state.attackTicks = species.attackTicks();
            state.recoveryTicks = species.recoveryTicks();
        }
    }
}
