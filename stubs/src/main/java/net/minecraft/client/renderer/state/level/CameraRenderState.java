// Stand-in for the renderer's CameraRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public BlockPos blockPos = BlockPos.ZERO;
    public float xRot;
    public float yRot;
    public boolean initialized;
    public boolean isFirstPerson = true;
    public boolean isPanoramicMode;
    public boolean smartCull = true;
    public Quaternionf orientation = new Quaternionf();
    public float cameraEntityPartialTicks;
    public Object fogType;
    public Object fogData;
    public float hudFov = 70.0F;
    public float depthFar = 1024.0F;
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());
    public EntityRenderState entityRenderState;
}
