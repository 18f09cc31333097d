// Stand-in for Minecraft's MeshDefinition: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.List;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root;

    public MeshDefinition() { this(new PartDefinition(List.of(), PartPose.ZERO)); }

    protected MeshDefinition(PartDefinition root) { this.root = root; }

    public PartDefinition getRoot() { return root; }
}
