/*
 * Animates the black hunter lizard from six clips whose holders are looked up once when the class
 * loads and baked against each model root. setupAnim chooses clips by the render state's phase.
 * Phases 1–3 stretch windup, strike and recovery over the server-side duration through
 * CreaturePhaseClock. Phases 4 and 5 loop contained, and any other phase layers idle, walk and a
 * clamped head look.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.client.BlackHunterLizardRenderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;

public final class BlackHunterLizardModel extends EntityModel<BlackHunterLizardRenderer.State> {
    public static final List<String> CLIPS = List.of("idle", "walk", "windup", "strike", "recovery", "contained");
    private static final Map<String, AnimationHolder> HOLDERS = new LinkedHashMap<>();

    public static Identifier animationId(String clip) {
        return Identifier.fromNamespaceAndPath("lotm", "black_hunter_lizard_" + clip);
    }

    static {
        // Runs once when the class loads. Holders keep CLIPS order, and each id is
        // lotm:black_hunter_lizard_<clip>.
        for (var clip : CLIPS) HOLDERS.put(clip, Model.getAnimation(animationId(clip)));
    }

    private final Map<String, KeyframeAnimation> clips;
    private final ModelPart head;

    public BlackHunterLizardModel(ModelPart root) {
        // Bakes every held clip against this root and delegates. The other constructor accepts
        // clips that were already baked.
        this(root, load(root));
    }

    public BlackHunterLizardModel(ModelPart root, Map<String, KeyframeAnimation> baked) {
        super(root);
        // Map.copyOf leaves the clip map unmodifiable and rejects null keys or values.
        this.clips = Map.copyOf(baked);
        // The head is found by the fixed path root, body, neck, head, so a rig missing any link
        // fails here.
        this.head = root.getChild("root").getChild("body").getChild("neck").getChild("head");
    }

    private static Map<String, KeyframeAnimation> load(ModelPart root) {
        var result = new LinkedHashMap<String, KeyframeAnimation>();
        HOLDERS.forEach((id, holder) -> result.put(id, holder.get().bake(root)));
        return result;
    }

    @Override
    public void setupAnim(BlackHunterLizardRenderer.State state) {
        super.setupAnim(state);
        switch (state.phase) {
            case 1 -> clips.get("windup").apply(
                    CreaturePhaseClock.clipMillis(state.phaseElapsed, state.windupTicks, 1.2F), 1.0F);
            // Example: phaseElapsed 3 of attackTicks 6 gives 0.5 × 1.5 s, which is 750 ms into
            // strike.
            case 2 -> clips.get("strike").apply(
                    CreaturePhaseClock.clipMillis(state.phaseElapsed, state.attackTicks, 1.5F), 1.0F);
            case 3 -> clips.get("recovery").apply(
                    CreaturePhaseClock.clipMillis(state.phaseElapsed, state.recoveryTicks, 3.2F), 1.0F);
            case 4, 5 -> clips.get("contained").apply(
                    (long) (state.ageInTicks * 50.0F), state.phase == 5 ? 0.4F : 1.0F);
            default -> {
                clips.get("idle").apply((long) (state.ageInTicks * 50.0F), 1.0F);
                // Head look is added on top of idle and walk, clamped to ±28° yaw and ±15° pitch.
                clips.get("walk").applyWalk(state.walkAnimationPos, state.walkAnimationSpeed, 2.0F, 1.0F);
                head.yRot += (float) Math.toRadians(Math.clamp(state.yRot, -28.0F, 28.0F));
                head.xRot += (float) Math.toRadians(Math.clamp(state.xRot, -15.0F, 15.0F));
            }
        }
    }
}
