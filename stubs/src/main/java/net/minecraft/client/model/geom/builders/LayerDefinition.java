// Stand-in for Minecraft's LayerDefinition: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.function.UnaryOperator;
import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texWidth;
    private final int texHeight;

    private LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) {
        this.mesh = mesh;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, texWidth, texHeight);
    }

    public LayerDefinition apply(UnaryOperator<MeshDefinition> transformer) {
        return new LayerDefinition(transformer.apply(mesh), texWidth, texHeight);
    }

    public MeshDefinition mesh() { return mesh; }
    public int texWidth() { return texWidth; }
    public int texHeight() { return texHeight; }

    public ModelPart bakeRoot() { return mesh.getRoot().bake(texWidth, texHeight); }
}
