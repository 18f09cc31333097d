// Stand-in for the renderer's OptionsRenderState: only what this mod calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.TextureFilteringMethod;

public class OptionsRenderState {
    public double glintStrength = 0.75;
    public float menuBackgroundBlurriness = 5.0F;
    public TextureFilteringMethod textureFiltering = TextureFilteringMethod.NONE;
}
