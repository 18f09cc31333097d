/*
 * Describes the mesh of an eight-legged creature over a 192 by 128 texture: a two-box body, a head
 * with a split jaw, a flat top plate and four jointed legs per side. Every part hangs from a
 * cube-less root through the body, so each pose is relative to its parent and posing the body
 * carries all the rest with it. Each call builds a new LayerDefinition from scratch.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class SpectralSilkSpiderGeometry {
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition meshRoot = mesh.getRoot();
		// The root holds only a pivot at y 24, the ground line in entity model space, where y
		// grows downward; every height below is measured from here.
		PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The body pivot sits at absolute y 15 (24 - 9). The second box, spanning z -5 to 1,
		// reaches forward past the first box's front at z 0 to meet the head.
		PartDefinition bone_body = bone_root.addOrReplaceChild("body",
				CubeListBuilder.create()
						.texOffs(0, 0).addBox(-5.0F, -1.0F, 0.0F, 10.0F, 6.0F, 10.0F)
						.texOffs(128, 64).addBox(-3.0F, 1.0F, -5.0F, 6.0F, 4.0F, 6.0F),
				PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		PartDefinition bone_head = bone_body.addOrReplaceChild("head",
				CubeListBuilder.create().texOffs(64, 0).addBox(-3.0F, -2.0F, -4.0F, 6.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 3.0F, -4.0F, 0.0F, 0.0F, 0.0F));

		// The two jaw boxes span x -2.5 to -1 and 1 to 2.5, leaving a two-unit gap at the centre;
		// as a child of the head, the jaw follows any head pose.
		bone_head.addOrReplaceChild("jaw",
				CubeListBuilder.create()
						.texOffs(64, 0).addBox(-2.5F, 0.0F, -3.0F, 1.5F, 3.0F, 3.0F)
						.texOffs(64, 0).addBox(1.0F, 0.0F, -3.0F, 1.5F, 3.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 2.0F, -2.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("focus",
				CubeListBuilder.create().texOffs(0, 64).addBox(-3.0F, -1.5F, -3.0F, 6.0F, 1.5F, 6.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F));

		// Each left leg is a bar from x 0 to 6.5 plus a foot hanging from y 0 to 6 at its end.
		// With leg pivots at body y 3, the foot bottom lands at 15 + 3 + 6 = 24, the ground line,
		// and yaw-only rotation keeps that height. Pivots step 3 along z (-4, -1, 2, 5) while yaw
		// runs about +33, +11, -11, -33 degrees, fanning the legs from front to back.
		bone_body.addOrReplaceChild("leg_left_0",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(0.0F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(5.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(2.5F, 3.0F, -4.0F, 0.0F, 0.5759586531581287F, 0.0F));

		bone_body.addOrReplaceChild("leg_left_1",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(0.0F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(5.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(2.5F, 3.0F, -1.0F, 0.0F, 0.19198621771937624F, 0.0F));

		bone_body.addOrReplaceChild("leg_left_2",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(0.0F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(5.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(2.5F, 3.0F, 2.0F, 0.0F, -0.19198621771937624F, 0.0F));

		bone_body.addOrReplaceChild("leg_left_3",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(0.0F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(5.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(2.5F, 3.0F, 5.0F, 0.0F, -0.5759586531581287F, 0.0F));

		// Right legs mirror the left on negative x with each yaw sign flipped, so an edit to one
		// side needs the matching edit here.
		bone_body.addOrReplaceChild("leg_right_0",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-6.5F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(-7.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(-2.5F, 3.0F, -4.0F, 0.0F, -0.5759586531581287F, 0.0F));

		bone_body.addOrReplaceChild("leg_right_1",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-6.5F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(-7.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(-2.5F, 3.0F, -1.0F, 0.0F, -0.19198621771937624F, 0.0F));

		bone_body.addOrReplaceChild("leg_right_2",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-6.5F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(-7.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(-2.5F, 3.0F, 2.0F, 0.0F, 0.19198621771937624F, 0.0F));

		bone_body.addOrReplaceChild("leg_right_3",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-6.5F, -0.5F, -0.65F, 6.5F, 1.0F, 1.3F)
						.texOffs(0, 0).addBox(-7.5F, 0.0F, -0.65F, 2.0F, 6.0F, 1.3F),
				PartPose.offsetAndRotation(-2.5F, 3.0F, 5.0F, 0.0F, 0.5759586531581287F, 0.0F));

		// Each box unwraps 2*(width+depth) by depth+height texels from its texOffs, e.g. the
		// 10x6x10 body box takes 40 by 16 starting at (0,0).
		return LayerDefinition.create(mesh, 192, 128);
	}

	private SpectralSilkSpiderGeometry() {
	}
}
