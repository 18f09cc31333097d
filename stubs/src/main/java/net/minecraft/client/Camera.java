// Stand-in for Minecraft's Camera: only what this mod calls. Holds its level, entity, position and
// rotation; the derived matrices are plain.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Camera {
    private Level level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean initialized;
    private final AttributeProbe attributeProbe = new AttributeProbe();
    private final Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());

    public void setLevel(Level level) { this.level = level; }
    public Level level() { return level; }
    public void setEntity(Entity entity) { this.entity = entity; }
    public Entity entity() { return entity; }

    /**
     * The tracker is ignored, so the camera sits at the entity's current eye position and rotation
     * with no partial-tick interpolation, unlike Minecraft, which blends between the last two
     * ticks.
     */
    public void update(DeltaTracker tracker) {
        if (entity != null) {
            setPosition(entity.getEyePosition());
            setRotation(entity.getYRot(), entity.getXRot());
            initialized = true;
        }
    }

    public void extractRenderState(CameraRenderState state, DeltaTracker tracker) {
        state.pos = position;
        state.blockPos = BlockPos.containing(position);
        state.xRot = xRot;
        state.yRot = yRot;
        state.orientation = new Quaternionf(rotation);
        state.initialized = isInitialized();
        state.isFirstPerson = !isDetached();
        state.hudFov = getFov();
        state.cullFrustum = getCullFrustum();
        state.viewRotationMatrix = getViewRotationMatrix(new Matrix4f());
        state.cameraEntityPartialTicks = tracker == null ? 0.0F : tracker.getGameTimeDeltaPartialTick(false);
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(180.0F - yRot), (float) Math.toRadians(-xRot), 0.0F);
    }

    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float xRot() { return xRot; }
    public float yaw() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public boolean isInitialized() { return initialized; }
    /**
     * Always false in this stub, so every view counts as first person, unlike Minecraft, where a
     * third-person camera is detached.
     */
    public boolean isDetached() { return false; }
    public Frustum getCullFrustum() { return cullFrustum; }
    public float getFov() { return 70.0F; }
    public Matrix4f getViewRotationMatrix(Matrix4f dest) { return dest.rotation(new Quaternionf(rotation).conjugate()); }
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) { return getViewRotationMatrix(dest); }
    public AttributeProbe attributeProbe() { return attributeProbe; }

    /** Samples environment attributes at the camera position. */
    public static class AttributeProbe {
        private Vec3 at = Vec3.ZERO;

        public void tick(Level level, Vec3 at) { this.at = at; }
        public Vec3 position() { return at; }
    }
}
