/*
 * Renders mythic creatures whose model geometry is chosen by a string id. GEOMETRY pairs each id
 * with a layer factory, and layers() registers each factory under layer(id). The constructor later
 * bakes that same location, so an id must be in GEOMETRY and registered before the renderer is
 * built. Texture, shadow size and culling box are all derived from the id, and each frame copies
 * the entity's phase timing into the render state for AnatomicalCreatureModel.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AnatomicalCreatureModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.client.model.generated.AbyssDemonGeometry;
import br.com.dalnoren.client.model.generated.AncientDuskDragonGeometry;
import br.com.dalnoren.client.model.generated.CryptGhoulGeometry;
import br.com.dalnoren.client.model.generated.DuskDragonGeometry;
import br.com.dalnoren.client.model.generated.LunarRevenantGeometry;
import br.com.dalnoren.client.model.generated.SolarSeraphGeometry;
import br.com.dalnoren.client.model.generated.SuccubusGeometry;
import br.com.dalnoren.client.model.generated.TwilightGiantGeometry;
import br.com.dalnoren.world.mythic.MythicEntity;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class MythicCreatureRenderer extends MobRenderer<MythicEntity, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {
    /**
     * An unmodifiable map holding eight ids. Adding a creature means adding its factory here so
     * layers() registers it.
     */
    public static final Map<String, Supplier<LayerDefinition>> GEOMETRY = Map.of(
            "crypt_ghoul", CryptGhoulGeometry::createLayer,
            "dusk_dragon", DuskDragonGeometry::createLayer,
            "ancient_dusk_dragon", AncientDuskDragonGeometry::createLayer,
            "abyss_demon", AbyssDemonGeometry::createLayer,
            "succubus", SuccubusGeometry::createLayer,
            "twilight_giant", TwilightGiantGeometry::createLayer,
            "solar_seraph", SolarSeraphGeometry::createLayer,
            "lunar_revenant", LunarRevenantGeometry::createLayer);

    public static ModelLayerLocation layer(String id) {
        // Appends "_0770" to the id, so "succubus" becomes lotm:succubus_0770 with layer name
        // "main". texture() uses the same suffix.
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", id + "_0770"), "main");
    }

    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        GEOMETRY.forEach((id, geometry) -> event.registerLayerDefinition(layer(id), geometry));
    }

    private final String id;

    public MythicCreatureRenderer(EntityRendererProvider.Context context, String id) {
        // The third argument is the shadow radius: 1.8 for the ancient dusk dragon, 1.1 for the
        // dusk dragon, 0.9 for the twilight giant and 0.45 for every other id.
        super(context, new AnatomicalCreatureModel(context.bakeLayer(layer(id)), id),
                id.equals("ancient_dusk_dragon") ? 1.8F : id.equals("dusk_dragon") ? 1.1F
                : id.equals("twilight_giant") ? 0.9F : 0.45F);
        this.id = id;
    }

    @Override
    public AnatomicalCreatureRenderer.State createRenderState() {
        return new AnatomicalCreatureRenderer.State();
    }

    @Override
    public Identifier getTextureLocation(AnatomicalCreatureRenderer.State state) {
        return texture(id);
    }

    public static Identifier texture(String id) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/" + id + "_0770.png");
    }

    public static AABB visualBounds(AABB collision, String id) {
        // Any id containing "dragon" grows 7 per side horizontally and 5 vertically, and
        // everything else grows 3.5 on every axis. For example, a 1x2x1 collision box becomes
        // 15x12x15 for a dragon and 8x9x8 otherwise.
        return collision.inflate(id.contains("dragon") ? 7.0 : 3.5,
                id.contains("dragon") ? 5.0 : 3.5, id.contains("dragon") ? 7.0 : 3.5);
    }

    @Override
    protected AABB getBoundingBoxForCulling(MythicEntity actor, float partial) {
        // Culling uses the enlarged box, so model parts that reach past the collision box still
        // draw while only they are on screen.
        return visualBounds(super.getBoundingBoxForCulling(actor, partial), id);
    }

    @Override
    public void extractRenderState(MythicEntity actor, AnatomicalCreatureRenderer.State state, float partial) {
        // super fills the base living-entity state first. The phase fields are added after it,
        // with windup and recovery taken from the creature kind and the attack length fixed at 12
        // ticks.
        super.extractRenderState(actor, state, partial);
        state.phase = actor.phase();
        state.phaseElapsed = CreaturePhaseClock.elapsed(actor.level().getGameTime(), actor.phaseStart(), partial);
        state.windupTicks = actor.kind.warning;
        state.attackTicks = 12;
        state.recoveryTicks = actor.kind.recovery;
    }
}
