/*
 * Renders several mob species through one shared model, picking the baked geometry layer and the
 * texture by a string id. layers registers one layer definition per GEOMETRY entry under the lotm
 * namespace, and the constructor bakes the layer for its id, so only ids in GEOMETRY have a
 * registered layer. Each frame, extractRenderState copies the actor's visual phase, its
 * interpolated phase age and the species' windup, attack and recovery ticks into State. Culling
 * uses an enlarged box while collision stays unchanged.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AnatomicalCreatureModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.client.model.generated.AncestralWraithGeometry;
import br.com.dalnoren.client.model.generated.AncientWraithGeometry;
import br.com.dalnoren.client.model.generated.FaunaDarkness5Geometry;
import br.com.dalnoren.client.model.generated.FaunaDeath9Geometry;
import br.com.dalnoren.client.model.generated.MindDragonGeometry;
import br.com.dalnoren.client.model.generated.MirrorDragonGeometry;
import br.com.dalnoren.client.model.generated.ShadowLizardGeometry;
import br.com.dalnoren.client.model.generated.SixWingGargoyleGeometry;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class AnatomicalCreatureRenderer<T extends Mob>
		extends MobRenderer<T, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {
	public static final Map<String, Supplier<LayerDefinition>> GEOMETRY = Map.of(
			"shadow_lizard", ShadowLizardGeometry::createLayer,
			"six_wing_gargoyle", SixWingGargoyleGeometry::createLayer,
			"mirror_dragon", MirrorDragonGeometry::createLayer,
			"mind_dragon", MindDragonGeometry::createLayer,
			"ancient_wraith", AncientWraithGeometry::createLayer,
			"ancestral_wraith", AncestralWraithGeometry::createLayer,
			"fauna_darkness_5", FaunaDarkness5Geometry::createLayer,
			"fauna_death_9", FaunaDeath9Geometry::createLayer);
	private final String id;

	public static ModelLayerLocation layer(String id) {
		return new ModelLayerLocation(Identifier.fromNamespaceAndPath("lotm", id), "main");
	}

	public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		GEOMETRY.forEach((id, g) -> event.registerLayerDefinition(layer(id), g));
	}

	public AnatomicalCreatureRenderer(EntityRendererProvider.Context context, String id) {
		// Ids containing "dragon" get a 0.55 shadow radius and all others 0.3.
		super(context, new AnatomicalCreatureModel(context.bakeLayer(layer(id)), id), id.contains("dragon") ? 0.55F : 0.3F);
		this.id = id;
	}

	@Override public State createRenderState() { return new State(); }

	@Override public Identifier getTextureLocation(State state) {
		// Every species uses the same suffix, e.g. shadow_lizard resolves to
		// textures/entity/creatures/shadow_lizard_p03.png.
		return Identifier.fromNamespaceAndPath("lotm", "textures/entity/creatures/" + id + "_p03.png");
	}

	/** The collision box is left unchanged; culling uses this enlarged visual envelope instead. */
	public static AABB visualBounds(AABB collision) { return collision.inflate(2.0D, 1.0D, 2.0D); }

	/**
	 * Inflating by 2, 1, 2 on each side turns a 1x2x1 collision box into a 5x4x5 culling box.
	 */
	@Override protected AABB getBoundingBoxForCulling(T actor, float partial) {
		return visualBounds(super.getBoundingBoxForCulling(actor, partial));
	}

	/** Convert authoritative server time plus one-tick interpolation into a local phase age. */
	@Override public void extractRenderState(T actor, State state, float partial) {
		super.extractRenderState(actor, state, partial);
		// The cast requires every actor given to this renderer to implement SpecimenActor; any
		// other mob throws ClassCastException here.
		var visual = (ExpansionCreatureContent.SpecimenActor) actor;
		var s = ExpansionCreatureCatalog.INSTANCE.species(visual.speciesId());
		state.phase = visual.visualPhase();
		// Phase age comes from game time, the phase start tick and the partial tick, not from
		// wall-clock time.
		state.phaseElapsed = CreaturePhaseClock.elapsed(actor.level().getGameTime(), visual.visualPhaseStarted(), partial);
		state.windupTicks = s.telegraphTicks();
		state.attackTicks = s.attackTicks();
		state.recoveryTicks = s.recoveryTicks();
	}

	public static final class State extends LivingEntityRenderState {
		public int phase;
		/**
		 * Defaults hold only until the first extraction overwrites them with the species values.
		 */
		public int windupTicks = 24, attackTicks = 30, recoveryTicks = 64;
		public float phaseElapsed;
	}
}
