/*
 * Animates a corrupted beyonder whose geometry and part gates come from CorruptionGeometry for one
 * path, with nine clips baked per model. Each frame it first hides gated parts by corruption
 * sequence. It then picks the base animation by priority: death, then emergence, then idle with an
 * attack, spell or walk clip and a hurt overlay. The head turns last. During emergence, gated
 * parts grow in from near-zero scale in gate order.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.client.WildBeyonderRenderer;
import br.com.dalnoren.client.model.generated.CorruptionGeometry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;

public final class CorruptedBeyonderModel extends EntityModel<WildBeyonderRenderer.State> {
    public static final List<String> CLIPS = List.of(
            "idle", "walk", "windup", "strike", "recovery", "contained", "emerge", "hurt", "death");

    private final Map<String, KeyframeAnimation> clips = new HashMap<>();
    private final Map<String, ModelPart> parts = new HashMap<>();
    /**
     * Maps part name to the highest corruptSequence at which the part stays visible.
     */
    private final Map<String, Integer> gates;

    public CorruptedBeyonderModel(String path) {
        super(CorruptionGeometry.layer(path).bakeRoot());
        this.gates = CorruptionGeometry.gates(path);
        for (var clip : CLIPS) {
            clips.put(clip, getAnimation(animationId(path, clip)).get().bake(root()));
        }
        var lookup = root().createPartLookup();
        parts.put("head", lookup.apply("head"));
        // Head and gated parts are resolved once by name so that setupAnim can reach them
        // directly.
        for (var name : gates.keySet()) parts.put(name, lookup.apply(name));
    }

    public static Identifier animationId(String path, String clip) {
        return Identifier.fromNamespaceAndPath("lotm", "corrupt_" + path + "_" + clip);
    }

    @Override
    public void setupAnim(WildBeyonderRenderer.State state) {
        super.setupAnim(state);
        for (var e : gates.entrySet()) {
            // Example: a part gated at 5 shows at sequence 5 or lower and hides at 6.
            parts.get(e.getKey()).visible = state.corruptSequence <= e.getValue();
        }
        // Once deathTime passes 20 ticks, death holds at 1000 ms.
        if (state.deathTime > 0.0F) {
            clips.get("death").apply(
                    (long) (Math.min(20.0F, state.deathTime) * 50.0F), 1.0F);
        } else if (state.emergenceElapsed < 100.0F) {
            // Emergence covers the first 100 ticks. For example, 40 ticks plays emerge at 2000 ms.
            clips.get("emerge").apply((long) (state.emergenceElapsed * 50.0F), 1.0F);
        } else {
            clips.get("idle").apply((long) (state.ageInTicks * 50.0F), 1.0F);
            // Attack phases cap elapsed at 24, 12 and 30 ticks. For example, strike at 15 ticks
            // stays at 600 ms.
            switch (state.corruptAttack) {
                case 1 -> clips.get("windup").apply(
                        (long) (Math.min(24.0F, state.corruptAttackElapsed) * 50.0F), 1.0F);
                case 2 -> clips.get("strike").apply(
                        (long) (Math.min(12.0F, state.corruptAttackElapsed) * 50.0F), 1.0F);
                case 3 -> clips.get("recovery").apply(
                        (long) (Math.min(30.0F, state.corruptAttackElapsed) * 50.0F), 1.0F);
                default -> {
                    if (state.hasSpell) {
                        // With no attack but a spell, windup plays at 0.65 strength, driven by
                        // castTicks: 24 or more shows frame 0, and 0 or less shows 1200 ms.
                        clips.get("windup").apply((long) (
                                Math.clamp(24.0F - state.castTicks, 0.0F, 24.0F) * 50.0F), 0.65F);
                    } else {
                        clips.get("walk").applyWalk(
                                state.walkAnimationPos, state.walkAnimationSpeed, 1.3F, 0.75F);
                    }
                }
            }
            if (state.corruptHurt > 0.0F) {
                // The hurt frame is (10 − corruptHurt) × 50 ms at 0.7 strength. For example,
                // corruptHurt 4 gives 300 ms.
                clips.get("hurt").apply((long) ((10.0F - state.corruptHurt) * 50.0F), 0.7F);
            }
        }
        var head = parts.get("head");
        // Yaw is added after every branch, including death and emergence, clamped to ±25°. No
        // pitch is applied.
        head.yRot += (float) Math.toRadians(Math.clamp(state.yRot, -25.0F, 25.0F));
        if (state.emergenceElapsed < 100.0F) {
            for (var e : gates.entrySet()) {
                // A gate's growth starts at 22 + (8 − gate) × 12 ticks and lasts 28. Gate 8 starts
                // at 22 and gate 6 at 46, so a gate-8 part has t = 0.5 at tick 36.
                float t = Math.clamp(
                        (state.emergenceElapsed - (22 + (8 - e.getValue()) * 12)) / 28.0F, 0.0F, 1.0F);
                // Smoothstep eases t, and the 0.001 floor keeps scale above zero. At t = 0.5,
                // growth is about 0.5.
                float growth = 0.001F + 0.999F * t * t * (3.0F - 2.0F * t);
                var part = parts.get(e.getKey());
                part.xScale *= growth;
                part.yScale *= growth;
                part.zScale *= growth;
            }
        }
    }
}
