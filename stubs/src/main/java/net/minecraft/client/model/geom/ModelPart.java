// Stand-in for Minecraft's ModelPart: only what this mod calls. A baked tree of named parts with
// their boxes and pose; nothing is drawn.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() { return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale); }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        x = other.x; y = other.y; z = other.z;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Map<String, ModelPart> children() { return Collections.unmodifiableMap(children); }
    public List<Cube> cubes() { return cubes; }
    public boolean isEmpty() { return cubes.isEmpty(); }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }
    public void offsetPos(org.joml.Vector3f offset) { x += offset.x(); y += offset.y(); z += offset.z(); }
    public void offsetRotation(org.joml.Vector3f offset) { xRot += offset.x(); yRot += offset.y(); zRot += offset.z(); }
    public void offsetScale(org.joml.Vector3f offset) { xScale += offset.x(); yScale += offset.y(); zScale += offset.z(); }

    /** This part and every part below it, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        collect(out);
        return out;
    }

    private void collect(List<ModelPart> out) {
        out.add(this);
        for (ModelPart child : children.values()) child.collect(out);
    }

    /** Finds a part anywhere below this one by name (null when there is none). */
    public Function<String, ModelPart> createPartLookup() {
        Map<String, ModelPart> byName = new HashMap<>();
        index(byName);
        return byName::get;
    }

    private void index(Map<String, ModelPart> byName) {
        children.forEach((name, child) -> {
            byName.putIfAbsent(name, child);
            child.index(byName);
        });
    }

    /**
     * This stub leaves the pose stack unchanged. The game applies the part's position (divided by
     * 16), its rotation and its scale here, so children and attached items stay where the default
     * pose puts them.
     */
    public void translateAndRotate(PoseStack pose) {}

    public record Cube(float texU, float texV, float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ,
            float growX, float growY, float growZ, boolean mirror, int texWidth, int texHeight) {
        public float maxX() { return minX + sizeX; }
        public float maxY() { return minY + sizeY; }
        public float maxZ() { return minZ + sizeZ; }
    }
}
