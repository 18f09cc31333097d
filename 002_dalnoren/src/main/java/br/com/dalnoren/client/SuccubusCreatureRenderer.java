/*
 * Renders the succubus specimen with the shared anatomical model, baked from the layer
 * MythicCreatureRenderer supplies for the "succubus" key, with a 0.35 shadow radius. Each frame
 * extractRenderState copies the entity's current visual phase and how long it has run, plus the
 * species' windup, attack and recovery lengths from the catalog, into the render state so the
 * model can animate the attack cycle. The texture and culling bounds come from the same "succubus"
 * key.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AnatomicalCreatureModel;
import br.com.dalnoren.client.model.CreaturePhaseClock;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public final class SuccubusCreatureRenderer<T extends Mob>
        extends MobRenderer<T, AnatomicalCreatureRenderer.State, AnatomicalCreatureModel> {

    public SuccubusCreatureRenderer(EntityRendererProvider.Context context) {
        super(context, new AnatomicalCreatureModel(
                        context.bakeLayer(MythicCreatureRenderer.layer("succubus")), "succubus"),
                0.35F);
    }

    @Override
    public AnatomicalCreatureRenderer.State createRenderState() {
        return new AnatomicalCreatureRenderer.State();
    }

    @Override
    public Identifier getTextureLocation(AnatomicalCreatureRenderer.State state) {
        return MythicCreatureRenderer.texture("succubus");
    }

    /**
     * Culling is based on the box MythicCreatureRenderer.visualBounds returns for this species,
     * not the entity's default bounds.
     */
    @Override
    protected AABB getBoundingBoxForCulling(T actor, float partial) {
        return MythicCreatureRenderer.visualBounds(
                super.getBoundingBoxForCulling(actor, partial), "succubus");
    }

    @Override
    public void extractRenderState(T actor, AnatomicalCreatureRenderer.State state, float partial) {
        super.extractRenderState(actor, state, partial);
        // Precondition: every mob rendered here must implement SpecimenActor, or this cast throws
        // ClassCastException.
        var visual = (ExpansionCreatureContent.SpecimenActor) actor;
        var species = ExpansionCreatureCatalog.INSTANCE.species("succubus");
        state.phase = visual.visualPhase();
        // Partial tick is passed in so elapsed phase time advances smoothly between game ticks.
        state.phaseElapsed = CreaturePhaseClock.elapsed(actor.level().getGameTime(),
                visual.visualPhaseStarted(), partial);
        // Phase lengths come from the species entry, so every succubus shares them regardless of
        // the individual entity.
        state.windupTicks = species.telegraphTicks();
        state.attackTicks = species.attackTicks();
        state.recoveryTicks = species.recoveryTicks();
    }
}
