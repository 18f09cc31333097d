// Stand-in for the renderer's Frustum: only what this mod calls. Everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class Frustum {
    private final Matrix4f modelView;
    private final Matrix4f projection;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.modelView = new Matrix4f(modelView);
        this.projection = new Matrix4f(projection);
    }

    /**
     * Only stores the camera position; no culling uses it here, unlike Minecraft's frustum.
     */
    public void prepare(double x, double y, double z) { camX = x; camY = y; camZ = z; }
    public boolean isVisible(AABB box) { return true; }
    public Matrix4f modelView() { return modelView; }
    public Matrix4f projection() { return projection; }
}
