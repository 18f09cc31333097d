// Stand-in for Minecraft's KeyframeAnimation: only what this mod calls. An animation bound to a
// model root; applying it does nothing (no keyframes are loaded).
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.AnimationState;

public class KeyframeAnimation {
    private final AnimationDefinition definition;
    private final ModelPart root;

    public KeyframeAnimation(AnimationDefinition definition, ModelPart root) {
        this.definition = definition;
        this.root = root;
    }

    public AnimationDefinition definition() { return definition; }
    public ModelPart root() { return root; }

    public void apply(long elapsedMillis, float scale) {}
    public void apply(AnimationState state, float ageInTicks) {}
    public void apply(AnimationState state, float ageInTicks, float speed) {}
    public void applyWalk(float walkPos, float walkSpeed, float timeScale, float speedScale) {}
    public void applyStatic() {}
}
