// Stand-in for Minecraft's PolarBearModel: only what this mod calls.
package net.minecraft.client.model.animal.polarbear;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.PolarBearRenderState;

public class PolarBearModel extends EntityModel<PolarBearRenderState> {
    public PolarBearModel(ModelPart root) { super(root); }
}
