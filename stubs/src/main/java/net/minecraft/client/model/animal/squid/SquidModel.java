// Stand-in for Minecraft's SquidModel: only what this mod calls.
package net.minecraft.client.model.animal.squid;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SquidRenderState;

public class SquidModel extends EntityModel<SquidRenderState> {
    public SquidModel(ModelPart root) { super(root); }
}
