/*
 * Builds the part tree for a bird-shaped model and returns it as a LayerDefinition for a 192 by
 * 128 texture. An empty root at the ground line carries the body, which parents the head, wings,
 * feet, tails and a front piece. The head carries the crest, and each wing carries its tip, so
 * those children follow their parent's rotation. The left and right parts mirror each other, with
 * x positions and rotations negated.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class FireBirdGeometry {
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition meshRoot = mesh.getRoot();

		// The root has no boxes; its y 24 offset puts the model's reference at the ground line.
		PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 64).addBox(-2.6F, -4.0F, -2.0F, 5.2F, 7.0F, 5.0F)
				.texOffs(0, 0).addBox(-2.8F, -4.0F, 0.0F, 5.6F, 3.0F, 5.0F), PartPose.offsetAndRotation(0.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The two thin side plates span x -2.12 to -1.9 and 1.9 to 2.12. They stand 0.12 outside
		// the head box's ±2 sides, so they show instead of being buried in it.
		PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 64).addBox(-2.0F, -4.0F, -3.0F, 4.0F, 5.0F, 4.0F)
				.texOffs(128, 0).addBox(-1.0F, -1.0F, -6.0F, 2.0F, 2.0F, 4.0F)
				.texOffs(128, 64).addBox(-2.12F, -2.0F, -2.0F, 0.22F, 1.0F, 2.0F)
				.texOffs(128, 64).addBox(1.9F, -2.0F, -2.0F, 0.22F, 1.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -1.0F, 0.0F, 0.0F, 0.0F));

		// The three crest boxes step back in z by 1.3 (0, 1.3, 2.6) while their heights shrink by
		// 0.9 (5, 4.1, 3.2), giving a tapering fin.
		bone_head.addOrReplaceChild("crest", CubeListBuilder.create().texOffs(0, 64).addBox(-0.45F, -5.0F, 0.0F, 0.9F, 5.0F, 1.2F)
				.texOffs(0, 64).addBox(-0.45F, -4.5F, 1.3F, 0.9F, 4.1F, 1.2F)
				.texOffs(0, 64).addBox(-0.45F, -4.0F, 2.6F, 0.9F, 3.2F, 1.2F), PartPose.offsetAndRotation(0.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(0, 64).addBox(-1.2F, -1.0F, -0.4F, 2.4F, 3.0F, 0.6F), PartPose.offsetAndRotation(0.0F, -1.0F, -2.0F, 0.0F, 0.0F, 0.0F));

		// The wing is rolled 0.733 radians (42 degrees) about z. Its tip child below is offset 6
		// along this wing's local x, so the tip rises with the wing and overlaps its 7-long box by
		// one unit.
		PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left", CubeListBuilder.create().texOffs(0, 64).addBox(0.0F, -0.5F, -1.0F, 7.0F, 1.0F, 4.0F), PartPose.offsetAndRotation(2.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.7330383F));

		// The tip adds a 12-degree yaw on top of the wing's roll. Its three feather boxes step out
		// by 1 in x and back by 0.7 in z, with lengths of 4, 3.8 and 3.6.
		bone_wing_left.addOrReplaceChild("wing_left_tip", CubeListBuilder.create().texOffs(0, 64).addBox(0.0F, -0.3F, -1.0F, 8.0F, 0.6F, 5.0F)
				.texOffs(0, 64).addBox(4.0F, -0.4F, 2.0F, 2.0F, 0.8F, 4.0F)
				.texOffs(0, 64).addBox(5.0F, -0.4F, 2.7F, 2.0F, 0.8F, 3.8F)
				.texOffs(0, 64).addBox(6.0F, -0.4F, 3.4F, 2.0F, 0.8F, 3.6F), PartPose.offsetAndRotation(6.0F, 0.0F, 1.0F, 0.0F, 0.20943952F, 0.0F));

		// The toe box bottom is at local y 5. With the foot at +2 under a body at -7 under a root
		// at 24, the sole lands at 24 - 7 + 2 + 5 = 24, on the ground line.
		bone_body.addOrReplaceChild("foot_left", CubeListBuilder.create().texOffs(128, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F)
				.texOffs(128, 0).addBox(-0.7F, 4.0F, -3.0F, 1.9F, 1.0F, 4.0F), PartPose.offsetAndRotation(1.3F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("tail_left", CubeListBuilder.create().texOffs(0, 64).addBox(-0.5F, 0.0F, 0.0F, 1.2F, 1.0F, 15.0F), PartPose.offsetAndRotation(0.7F, 0.0F, 3.0F, 0.0F, 0.20943952F, 0.0F));

		// This mirrors wing_left: the box extends toward negative x from the pivot, and the roll
		// is -42 degrees, so both wings lift away from the body symmetrically.
		PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right", CubeListBuilder.create().texOffs(0, 64).addBox(-7.0F, -0.5F, -1.0F, 7.0F, 1.0F, 4.0F), PartPose.offsetAndRotation(-2.0F, -3.0F, 0.0F, 0.0F, 0.0F, -0.7330383F));

		bone_wing_right.addOrReplaceChild("wing_right_tip", CubeListBuilder.create().texOffs(0, 64).addBox(-8.0F, -0.3F, -1.0F, 8.0F, 0.6F, 5.0F)
				.texOffs(0, 64).addBox(-6.0F, -0.4F, 2.0F, 2.0F, 0.8F, 4.0F)
				.texOffs(0, 64).addBox(-7.0F, -0.4F, 2.7F, 2.0F, 0.8F, 3.8F)
				.texOffs(0, 64).addBox(-8.0F, -0.4F, 3.4F, 2.0F, 0.8F, 3.6F), PartPose.offsetAndRotation(-6.0F, 0.0F, 1.0F, 0.0F, -0.20943952F, 0.0F));

		bone_body.addOrReplaceChild("foot_right", CubeListBuilder.create().texOffs(128, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F)
				.texOffs(128, 0).addBox(-1.2F, 4.0F, -3.0F, 1.9F, 1.0F, 4.0F), PartPose.offsetAndRotation(-1.3F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The two tails are 15 long in z and fan apart with opposite 12-degree yaws from pivots at
		// x ±0.7.
		bone_body.addOrReplaceChild("tail_right", CubeListBuilder.create().texOffs(0, 64).addBox(-0.7F, 0.0F, 0.0F, 1.2F, 1.0F, 15.0F), PartPose.offsetAndRotation(-0.7F, 0.0F, 3.0F, 0.0F, -0.20943952F, 0.0F));

		// Every texOffs above uses coordinates below 192 by 128. These dimensions must match the
		// bound texture for those UVs to land correctly.
		return LayerDefinition.create(mesh, 192, 128);
	}

	private FireBirdGeometry() {
	}
}
