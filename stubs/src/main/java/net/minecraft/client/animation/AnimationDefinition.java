// Stand-in for Minecraft's AnimationDefinition: only what this mod calls. No keyframes are kept.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;

public record AnimationDefinition(float lengthInSeconds, boolean looping) {
    public static final AnimationDefinition EMPTY = new AnimationDefinition(0.0F, false);

    public KeyframeAnimation bake(ModelPart root) { return new KeyframeAnimation(this, root); }
}
