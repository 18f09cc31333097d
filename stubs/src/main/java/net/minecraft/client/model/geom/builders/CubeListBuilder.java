// Stand-in for Minecraft's CubeListBuilder: only what this mod calls. Keeps every box it is given.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private static final Set<Direction> ALL_FACES = Set.copyOf(EnumSet.allOf(Direction.class));
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) {
        xTexOffs = u;
        yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() { return mirror(true); }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, ALL_FACES));
        return this;
    }

    /** A box that keeps only the given faces. */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, Set<Direction> visibleFaces) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, Set.copyOf(visibleFaces)));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return addBox(x, y, z, w, h, d, grow, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow, float texScaleU, float texScaleV) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, texScaleU, texScaleV, ALL_FACES));
        return this;
    }

    /**
     * Unlike Minecraft's builder, which first calls texOffs with u and v, this keeps the builder's
     * own offset as it was, so later boxes still use the previous texOffs rather than u and v.
     */
    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, CubeDeformation grow, int u, int v) {
        cubes.add(new CubeDefinition(comment, u, v, x, y, z, w, h, d, grow, mirror, 1.0F, 1.0F, ALL_FACES));
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1.0F, 1.0F, ALL_FACES));
        return this;
    }

    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
