// Stand-in for the renderer's LightmapRenderState: only what this mod calls.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float skyFactor = 1.0F;
    public float blockFactor = 1.0F;
    public float brightness = 1.0F;
    public float nightVisionEffectIntensity;
    public Vector3f ambientColor = new Vector3f();
    public Vector3f nightVisionColor = new Vector3f(1, 1, 1);
}
