// Stand-in for the renderer's GlobalSettingsUniform: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public class GlobalSettingsUniform implements AutoCloseable {
    public void update(int width, int height, double glintStrength, long gameTime, float partialTick, float blur,
            Vec3 cameraPos, boolean rgss) {}

    @Override public void close() {}
}
