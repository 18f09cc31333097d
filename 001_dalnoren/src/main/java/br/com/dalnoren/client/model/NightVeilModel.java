/*
 * Builds five identical boxes, all centred on the root of a 64 by 64 texture, and drifts them
 * apart each frame so they read as separate swaying folds.
 */
package br.com.dalnoren.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class NightVeilModel extends EntityModel<LivingEntityRenderState> {
	public NightVeilModel() {
		super(create());
	}
	private static net.minecraft.client.model.geom.ModelPart create() {
		MeshDefinition m = new MeshDefinition();
		for (int i = 0; i < 5; i++)
			m.getRoot().addOrReplaceChild("fold" + i, net.minecraft.client.model.geom.builders.CubeListBuilder.create()
				.texOffs(0, 0).addBox(-6, -29, -5, 12, 29, 10), PartPose.offset(0, 0, 0));
		return LayerDefinition.create(m, 64, 64).bakeRoot();
	}
	@Override
	public void setupAnim(LivingEntityRenderState p) {
		super.setupAnim(p);
		for (int i = 0; i < 5; i++) {
			net.minecraft.client.model.geom.ModelPart f = root().getChild("fold" + i);
			// Adding i to each phase puts the five folds out of step. Each turns up to 0.3 radians
			// and slides up to 0.6 units in x and z from the origin they share.
			f.yRot = (float) Math.sin(p.ageInTicks * 0.04 + i) * 0.3F;
			f.x = (float) Math.sin(p.ageInTicks * 0.08 + i) * 0.6F;
			f.z = (float) Math.cos(p.ageInTicks * 0.06 + i) * 0.6F;
		}
	}
}
