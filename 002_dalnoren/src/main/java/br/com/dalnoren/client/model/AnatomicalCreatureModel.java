/*
 * Animates creature models that share one rig layout but differ by species. Each species' six clip
 * holders are looked up once and cached, then baked against each new model root. setupAnim picks
 * clips from the render state's phase number. Phases 1–3 stretch windup, strike and recovery over
 * the server-side duration through CreaturePhaseClock. Phases 4 and 5 loop the contained clip. Any
 * other phase layers idle, walk and a clamped head look, and phases 3 and 4 also pulse the focus
 * part.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.client.AnatomicalCreatureRenderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;

public final class AnatomicalCreatureModel extends EntityModel<AnatomicalCreatureRenderer.State> {
    /**
     * Every species must supply an animation named lotm:<species>_<clip> for each of these clips.
     * setupAnim looks the clips up by these literal names.
     */
    public static final List<String> CLIPS = List.of("idle", "walk", "windup", "strike", "recovery", "contained");
    /**
     * Maps species id to clip name to holder. It is filled lazily by bake and never cleared, so
     * each species' holders are fetched once.
     */
    private static final Map<String, Map<String, AnimationHolder>> HOLDERS = new HashMap<>();

    public static Identifier animationId(String species, String clip) {
        return Identifier.fromNamespaceAndPath("lotm", species + "_" + clip);
    }

    private final Map<String, KeyframeAnimation> clips;
    private final ModelPart head;
    private final ModelPart focus;

    private static Map<String, KeyframeAnimation> bake(ModelPart root, String species) {
        var holders = HOLDERS.computeIfAbsent(species, id -> {
            var h = new LinkedHashMap<String, AnimationHolder>();
            // The LinkedHashMap keeps holders in CLIPS order.
            for (var clip : CLIPS) h.put(clip, Model.getAnimation(animationId(id, clip)));
            return h;
        });
        var result = new LinkedHashMap<String, KeyframeAnimation>();
        // Holders are cached, but baking happens per model because bake takes this model's own
        // root.
        holders.forEach((clip, holder) -> result.put(clip, holder.get().bake(root)));
        return result;
    }

    public AnatomicalCreatureModel(ModelPart root, String species) {
        super(root);
        this.clips = bake(root, species);
        // head and focus may sit at any depth. The first part with a child of that name supplies
        // it, and orElseThrow fails construction if no part has one.
        this.head = root.getAllParts().stream().filter(part -> part.hasChild("head"))
                .findFirst().orElseThrow().getChild("head");
        this.focus = root.getAllParts().stream().filter(part -> part.hasChild("focus"))
                .findFirst().orElseThrow().getChild("focus");
    }

    @Override
    public void setupAnim(AnatomicalCreatureRenderer.State state) {
        super.setupAnim(state);
        switch (state.phase) {
            // Example: phaseElapsed 5 of windupTicks 10 gives progress 0.5, and 0.5 × 1.2 s is 600
            // ms into windup.
            case 1 -> clips.get("windup").apply(
                    CreaturePhaseClock.clipMillis(state.phaseElapsed, state.windupTicks, 1.2F), 1.0F);
            case 2 -> clips.get("strike").apply(
                    CreaturePhaseClock.clipMillis(state.phaseElapsed, state.attackTicks, 1.5F), 1.0F);
            case 3 -> clips.get("recovery").apply(
                    CreaturePhaseClock.clipMillis(state.phaseElapsed, state.recoveryTicks, 3.2F), 1.0F);
            // ageInTicks × 50 converts ticks to milliseconds at 20 ticks per second, so contained
            // loops with age rather than phase progress.
            case 4, 5 -> clips.get("contained").apply((long) (state.ageInTicks * 50.0F), 1.0F);
            default -> {
                clips.get("idle").apply((long) (state.ageInTicks * 50.0F), 1.0F);
                clips.get("walk").applyWalk(
                        state.walkAnimationPos, state.walkAnimationSpeed, 1.5F, 0.8F);
                // Head look is added on top of idle and walk, limited to ±22° yaw and ±12° pitch.
                // For example, yRot 40 adds 22°, about 0.384 rad.
                head.yRot += (float) Math.toRadians(Math.clamp(state.yRot, -22.0F, 22.0F));
                head.xRot += (float) Math.toRadians(Math.clamp(state.xRot, -12.0F, 12.0F));
            }
        }
        if (state.phase == 3 || state.phase == 4) {
            // pulse swings between 0.94 and 1.06, with a period of about 15.7 ticks (2π / 0.4).
            // Only the x and z scales change.
            float pulse = 1.0F + 0.06F * (float) Math.sin(state.ageInTicks * 0.4F);
            focus.xScale = pulse;
            focus.zScale = pulse;
        }
    }
}
