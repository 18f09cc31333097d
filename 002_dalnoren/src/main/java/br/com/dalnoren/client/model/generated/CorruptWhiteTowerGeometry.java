/*
 * Builds the part tree and texture layout for one entity model and returns it as a
 * LayerDefinition. The single static createLayer call starts a MeshDefinition, hangs a torso off
 * its root, and attaches every other part to the torso or to the head and analysis groups beneath
 * it. Each child's offset and rotation are therefore read in its parent's space, so moving the
 * torso moves everything. Each texOffs call sets the UV corner for the boxes added after it in the
 * same chain, and all UVs are read against the 1536 by 1024 size passed at the end.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptWhiteTowerGeometry {
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition meshRoot = mesh.getRoot();

		// The torso sits at y 11 and is the parent of all other parts. addOrReplaceChild
		// overwrites a same-named child under one parent, so each name must stay unique among its
		// siblings or an earlier part is silently dropped.
		PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(12, 268).addBox(-4.0F, -11.0F, -2.5F, 8.0F, 12.0F, 5.0F)
				.texOffs(36, 298).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
				.texOffs(192, 320).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// An offset of -12 puts the head pivot at y -1 in model space, near the top of the torso's
		// 12-tall box (local -11 to 1). The -0.0873 radian z roll (5 degrees) tilts the head, and
		// the eye and steeple below tilt with it.
		PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(12, 268).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
				.texOffs(192, 292).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
				.texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));

		// Three nested boxes shrink in width (2.52, 1.62, 0.468) while their front faces move
		// forward (z -0.5, -1.0, -1.15). Each smaller box therefore pokes out in front of the one
		// behind it instead of being hidden inside it.
		bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(192, 292).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
				.texOffs(128, 458).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
				.texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

		bone_head.addOrReplaceChild("g5_steeple", CubeListBuilder.create().texOffs(192, 292).addBox(-2.0F, -17.0F, -3.0F, 4.0F, 17.0F, 4.0F), PartPose.offsetAndRotation(0.0F, -5.0F, 3.0F, 0.0F, 0.0F, 0.0F));

		// This arm is pivoted at x -6 with a +12 degree z roll; the part below mirrors it at x +6
		// with -12 degrees. The three last boxes are a row of digits at x -1.8, -0.55 and 0.7,
		// lengthening from 5 to 6.
		bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(12, 268).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
				.texOffs(192, 292).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
				.texOffs(192, 320).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
				.texOffs(192, 264).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
				.texOffs(192, 292).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

		// The foot box spans local y 10 to 12. With the leg at +1 under a torso at 11, its bottom
		// lands at 11 + 1 + 12 = 24, the ground line used by entity models. Changing either offset
		// lifts the feet or sinks them below it.
		bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(60, 328).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
				.texOffs(12, 268).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
				.texOffs(192, 292).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(60, 328).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
				.texOffs(192, 264).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
				.texOffs(192, 292).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
				.texOffs(192, 320).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
				.texOffs(192, 264).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

		bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(36, 298).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
				.texOffs(60, 328).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
				.texOffs(192, 264).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(192, 292).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(84, 452).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

		// The five archive parts fan out across the back at x -10, -5, 0, 5 and 10. Their z roll
		// steps from +18 to -18 degrees in 9-degree steps. Box heights grow from 14 to 18 while
		// the top edge drops from -8 to -12, so every box ends at local y 6 (-8 + 14 = 6 through
		// -12 + 18 = 6).
		bone_torso.addOrReplaceChild("g7_archive_0", CubeListBuilder.create().texOffs(12, 452).addBox(-1.0F, -8.0F, -1.0F, 2.0F, 14.0F, 5.0F), PartPose.offsetAndRotation(-10.0F, -16.0F, 4.0F, 0.0F, 0.0F, 0.31415927F));

		bone_torso.addOrReplaceChild("g7_archive_1", CubeListBuilder.create().texOffs(48, 452).addBox(-1.0F, -9.0F, -1.0F, 2.0F, 15.0F, 5.0F), PartPose.offsetAndRotation(-5.0F, -16.0F, 4.0F, 0.0F, 0.0F, 0.15707964F));

		bone_torso.addOrReplaceChild("g7_archive_2", CubeListBuilder.create().texOffs(84, 452).addBox(-1.0F, -10.0F, -1.0F, 2.0F, 16.0F, 5.0F), PartPose.offsetAndRotation(0.0F, -16.0F, 4.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("g7_archive_3", CubeListBuilder.create().texOffs(12, 452).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 17.0F, 5.0F), PartPose.offsetAndRotation(5.0F, -16.0F, 4.0F, 0.0F, 0.0F, -0.15707964F));

		bone_torso.addOrReplaceChild("g7_archive_4", CubeListBuilder.create().texOffs(48, 452).addBox(-1.0F, -12.0F, -1.0F, 2.0F, 18.0F, 5.0F), PartPose.offsetAndRotation(10.0F, -16.0F, 4.0F, 0.0F, 0.0F, -0.31415927F));

		// With no boxes of its own, this part only serves as a shared pivot at (0, -14, 7).
		// Rotating it at render time swings all eight ribs around their common center together.
		PartDefinition analysis = bone_torso.addOrReplaceChild("analysis", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -14.0F, 7.0F, 0.0F, 0.0F, 0.0F));

		// The eight ribs sit on a circle of radius 15 every 45 degrees, each with a z roll of
		// minus its angle. For example, rib_1 is at (15·cos45, -15·sin45) = (10.606602,
		// -10.606602) with -0.785 radians, and rib_2 is at (0, -15) with -90 degrees.
		analysis.addOrReplaceChild("analysis_rib_0", CubeListBuilder.create().texOffs(192, 320).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(15.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		analysis.addOrReplaceChild("analysis_rib_1", CubeListBuilder.create().texOffs(192, 264).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(10.606602F, -10.606602F, 0.0F, 0.0F, 0.0F, -0.7853982F));

		analysis.addOrReplaceChild("analysis_rib_2", CubeListBuilder.create().texOffs(192, 292).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -15.0F, 0.0F, 0.0F, 0.0F, -1.5707964F));

		analysis.addOrReplaceChild("analysis_rib_3", CubeListBuilder.create().texOffs(192, 320).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-10.606602F, -10.606602F, 0.0F, 0.0F, 0.0F, -2.3561945F));

		analysis.addOrReplaceChild("analysis_rib_4", CubeListBuilder.create().texOffs(192, 264).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-15.0F, -0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));

		analysis.addOrReplaceChild("analysis_rib_5", CubeListBuilder.create().texOffs(192, 292).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-10.606602F, 10.606602F, 0.0F, 0.0F, 0.0F, -3.9269907F));

		analysis.addOrReplaceChild("analysis_rib_6", CubeListBuilder.create().texOffs(192, 320).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-0.0F, 15.0F, 0.0F, 0.0F, 0.0F, -4.712389F));

		analysis.addOrReplaceChild("analysis_rib_7", CubeListBuilder.create().texOffs(192, 264).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(10.606602F, 10.606602F, 0.0F, 0.0F, 0.0F, -5.497787F));

		// The 1536 by 1024 texture size is the divisor for every texOffs above. It must match the
		// texture the renderer binds, or each UV region samples the wrong pixels.
		return LayerDefinition.create(mesh, 1536, 1024);
	}

	/**
	 * The private constructor leaves createLayer as the only entry point.
	 */
	private CorruptWhiteTowerGeometry() {
	}
}
