// Stand-in for Minecraft's CubeDefinition: one box as a geometry builder added it.
package net.minecraft.client.model.geom.builders;

import java.util.Set;
import net.minecraft.core.Direction;

public record CubeDefinition(String comment, float texU, float texV, float originX, float originY, float originZ,
        float sizeX, float sizeY, float sizeZ, CubeDeformation grow, boolean mirror, float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
}
