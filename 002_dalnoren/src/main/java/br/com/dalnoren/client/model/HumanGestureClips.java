/*
 * Loads the human gesture animations once and blends one of them onto a humanoid model's arms from
 * HumanRenderState's gesture fields. Each model bakes the clips against its own root through bake,
 * then calls apply after its base pose every frame. Phases 1 and 2 play talk or trade. Phases 3–5
 * play windup, release or recovery in one of four styles, scaled to the gesture's duration.
 * Left-handed models get the arm motion mirrored.
 */
package br.com.dalnoren.client.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;
import net.neoforged.neoforge.client.entity.animation.json.AnimationLoader;

public final class HumanGestureClips {
    public static final String[] STYLES = {"aim", "ward", "strike", "invoke"};

    public static Identifier animationId(String name) {
        return Identifier.fromNamespaceAndPath("lotm", name);
    }

    public static final List<String> NAMES;
    private static final Map<String, AnimationHolder> HOLDERS = new LinkedHashMap<>();

    static {
        // There are fourteen names in all: talk, trade, and three phases for each of four styles,
        // such as human_release_ward.
        var names = new ArrayList<>(List.of("human_talk", "human_trade"));
        for (var phase : List.of("windup", "release", "recovery")) {
            for (var style : STYLES) names.add("human_" + phase + "_" + style);
        }
        NAMES = List.copyOf(names);
        for (var id : NAMES) {
            HOLDERS.put(id, AnimationLoader.INSTANCE.getAnimationHolder(animationId(id)));
        }
    }

    public static Map<String, KeyframeAnimation> bake(ModelPart root) {
        var result = new LinkedHashMap<String, KeyframeAnimation>();
        HOLDERS.forEach((name, h) -> result.put(name, h.get().bake(root)));
        // The returned map is unmodifiable.
        return Map.copyOf(result);
    }

    public static void apply(HumanoidModel<?> model, Map<String, KeyframeAnimation> clips,
                             HumanRenderState state) {
        int phase = state.gesturePhase;
        // No gesture plays while dead, swimming or fall-flying. Phases above 5 map to an empty
        // action and return below.
        if (phase == 0 || state.deathTime > 0 || state.isVisuallySwimming || state.isFallFlying) return;
        long millis;
        String name;
        if (phase == 1 || phase == 2) {
            name = phase == 1 ? "human_talk" : "human_trade";
            millis = (long) (state.gestureElapsed * 50.0F);
        } else {
            var action = switch (phase) {
                case 3 -> "windup";
                case 4 -> "release";
                case 5 -> "recovery";
                default -> "";
            };
            if (action.isEmpty()) return;
            // Out-of-range styles clamp to the first or last style.
            name = "human_" + action + "_" + STYLES[Math.clamp(state.gestureStyle, 0, 3)];
            // The clip lengths are 1.0, 0.30 and 0.90 s. For example, release at 2 of 4 ticks
            // gives 150 ms.
            millis = CreaturePhaseClock.clipMillis(state.gestureElapsed, state.gestureDuration,
                    phase == 3 ? 1.0F : phase == 4 ? 0.30F : 0.90F);
        }
        // Weight fades in over 3 ticks. Recovery instead fades out between ticks 12 and 18 (tick
        // 15 gives 0.5), and release always uses full weight.
        float weight = Math.clamp(state.gestureElapsed / 3.0F, 0.0F, 1.0F);
        if (phase == 5) weight = 1.0F - Math.clamp((state.gestureElapsed - 12.0F) / 6.0F, 0.0F, 1.0F);
        if (phase == 4) weight = 1.0F;
        // The base arm rotations shrink by the weight, so at full weight the clip replaces them
        // instead of stacking on them.
        for (var arm : List.of(model.rightArm, model.leftArm)) {
            arm.xRot *= (1.0F - weight);
            arm.yRot *= (1.0F - weight);
            arm.zRot *= (1.0F - weight);
        }
        // Saving the pre-clip rotations lets the clip's change to each arm be isolated.
        float rx = model.rightArm.xRot, ry = model.rightArm.yRot, rz = model.rightArm.zRot;
        float lx = model.leftArm.xRot, ly = model.leftArm.yRot, lz = model.leftArm.zRot;
        clips.get(name).apply(millis, weight);
        // For left-handed models, the clip's deltas swap arms, keeping x and negating y and z to
        // mirror them.
        if (state.mainArm == HumanoidArm.LEFT) {
            float dx = model.rightArm.xRot - rx, dy = model.rightArm.yRot - ry, dz = model.rightArm.zRot - rz;
            model.rightArm.xRot = rx + (model.leftArm.xRot - lx);
            model.rightArm.yRot = ry - (model.leftArm.yRot - ly);
            model.rightArm.zRot = rz - (model.leftArm.zRot - lz);
            model.leftArm.xRot = lx + dx;
            model.leftArm.yRot = ly - dy;
            model.leftArm.zRot = lz - dz;
        }
    }

    private HumanGestureClips() {
    }
}
