/*
 * Renders three expansion creatures with an anatomical model baked from generated geometry,
 * picking the layer and texture by creature id. The static layers method registers each geometry
 * under a layer id suffixed _0180, which the constructor later bakes. Because of this, layers must
 * run before any renderer is built, and the id must be a key of GEOMETRY. On each frame, the
 * render state receives the creature's visual phase, the time spent in that phase, and the
 * species' windup, attack and recovery lengths for the model to animate with.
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

public final class RefinedCreatureRenderer<T extends Mob>
		extends MobRenderer<T, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {
	/**
	 * Maps each creature id to its generated layer definition; these are the only ids the
	 * constructor can bake.
	 */
	public static final Map<String, Supplier<LayerDefinition>> GEOMETRY = Map.of(
			"fire_bird", FireBirdGeometry::createLayer,
			"spirit_contract_bird", SpiritContractBirdGeometry::createLayer,
			"thousand_face_hunter", ThousandFaceHunterGeometry::createLayer);
	private final String id;

	public static ModelLayerLocation layer(String id) {
		return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", id + "_0180"), "main");
	}

	public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		GEOMETRY.forEach((id, g) -> event.registerLayerDefinition(layer(id), g));
	}

	public RefinedCreatureRenderer(EntityRendererProvider.Context context, String id) {
		// 0.3F is the shadow radius.
		super(context, new AnatomicalCreatureModel(context.bakeLayer(layer(id)), id), 0.3F);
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
		// Culling uses the box returned by visualBounds rather than the plain entity box.
		return AnatomicalCreatureRenderer.visualBounds(super.getBoundingBoxForCulling(actor, partial));
	}

	@Override
	public void extractRenderState(T actor, AnatomicalCreatureRenderer.State state, float partial) {
		super.extractRenderState(actor, state, partial);
		// The entity must implement SpecimenActor, or this cast throws ClassCastException.
		var visual = (ExpansionCreatureContent.SpecimenActor) actor;
		var s = ExpansionCreatureCatalog.INSTANCE.species(visual.speciesId());
		state.phase = visual.visualPhase();
		// Elapsed time includes the partial tick so phase animation advances smoothly between
		// ticks.
		state.phaseElapsed = CreaturePhaseClock.elapsed(
				actor.level().getGameTime(), visual.visualPhaseStarted(), partial);
		state.windupTicks = s.telegraphTicks();
		state.attackTicks = s.attackTicks();
		state.recoveryTicks = s.recoveryTicks();
	}
}
