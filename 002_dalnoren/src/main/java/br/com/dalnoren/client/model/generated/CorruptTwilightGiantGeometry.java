/*
 * Builds the model layer for one large humanoid figure as a tree of named parts. A single root
 * child named torso carries every other part, so moving or turning the torso moves the whole
 * figure. Each part gets a pivot and rotation from PartPose, plus boxes that draw their texture
 * regions from texOffs on one 1536 by 1024 sheet. Three chains hang below the torso: head to
 * brow_eye, and each two-segment great arm. A pivot-only group, twilight, holds a ring of ten
 * small ribs.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptTwilightGiantGeometry {
	/**
	 * Each call builds a new MeshDefinition from scratch; nothing is cached or shared between
	 * calls.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// All other offsets are relative to this pivot at y 11. The widest box spans y -12 to -1,
		// so the head pivot at -12 sits on the torso top. The names are the keys a baked model
		// passes to getChild, so renaming a part here breaks those lookups.
		PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(1036, 268).addBox(-4.5F, -11.0F, -2.5F, 9.0F, 12.0F, 5.0F).texOffs(1060, 298).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(1216, 320).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F).texOffs(1036, 268).addBox(-7.0F, -12.0F, -4.0F, 14.0F, 11.0F, 9.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// A z roll of -0.0873 rad is about 5 degrees of head tilt, and brow_eye inherits it as a
		// child.
		PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(1036, 268).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(1216, 292).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));

		// The pivot at z -4.2 sits just in front of the head's front face at z -4, so these boxes
		// show outside the head.
		bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(1216, 292).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(1152, 458).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

		// left_arm sits at negative x and right_arm at positive x, with mirrored z rolls of
		// ±0.2094 rad (12 degrees). Edit both together to keep them symmetric.
		bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(1036, 268).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1216, 292).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1216, 320).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1216, 264).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1216, 292).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

		// The pivot at y 1 is just below the torso pivot. The foot box spans y 10 to 12 and
		// reaches forward to z -3.5.
		bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(1084, 328).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1036, 268).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1216, 292).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(1084, 328).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1216, 264).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1216, 292).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1216, 320).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1216, 264).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

		bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(1060, 298).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1084, 328).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1216, 264).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(1216, 292).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(1108, 452).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

		// Three 16-wide slabs, 1.6 tall, start 3 units apart (y -2.6, 0.4, 3.4), which leaves gaps
		// of 1.4.
		bone_torso.addOrReplaceChild("g7_stone_ribs", CubeListBuilder.create().texOffs(1216, 292).addBox(-8.0F, 3.4F, -1.0F, 16.0F, 1.6F, 2.0F).texOffs(1216, 320).addBox(-8.0F, 0.4F, -1.0F, 16.0F, 1.6F, 2.0F).texOffs(1216, 264).addBox(-8.0F, -2.6F, -1.0F, 16.0F, 1.6F, 2.0F), PartPose.offsetAndRotation(0.0F, -8.0F, -4.0F, 0.0F, 0.0F, 0.0F));

		bone_torso.addOrReplaceChild("g7_bulwark_l", CubeListBuilder.create().texOffs(1216, 292).addBox(-4.0F, -4.0F, -4.0F, 8.0F, 7.0F, 10.0F), PartPose.offsetAndRotation(-8.0F, -11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The box height equals the child's y offset (9.486833 here, 11.445523 for the second
		// segment). Each box therefore runs from its pivot along -y to exactly where the next
		// joint sits. Changing a length means changing both numbers. The z roll of -2.58 rad is
		// about -148 degrees.
		PartDefinition bone_great_arm_l_0 = bone_torso.addOrReplaceChild("great_arm_l_0", CubeListBuilder.create().texOffs(1084, 328).addBox(-2.25F, -9.486833F, -2.25F, 4.5F, 9.486833F, 4.5F), PartPose.offsetAndRotation(-8.0F, -7.0F, 1.0F, 0.10560544F, 0.0F, -2.5829933F));

		// This rotation is applied on top of the first segment's, since it is that segment's
		// child.
		bone_great_arm_l_0.addOrReplaceChild("great_arm_l_1", CubeListBuilder.create().texOffs(1036, 268).addBox(-2.025F, -11.445523F, -2.025F, 4.05F, 11.445523F, 4.05F), PartPose.offsetAndRotation(0.0F, -9.486833F, 0.0F, 0.17088522F, -0.04756258F, -0.4656942F));

		bone_torso.addOrReplaceChild("g7_bulwark_r", CubeListBuilder.create().texOffs(1216, 292).addBox(-4.0F, -4.0F, -4.0F, 8.0F, 7.0F, 10.0F), PartPose.offsetAndRotation(8.0F, -11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// This mirrors the left arm: x is negated and the z roll flips sign. The second segment
		// also flips its y and z rotation signs.
		PartDefinition bone_great_arm_r_0 = bone_torso.addOrReplaceChild("great_arm_r_0", CubeListBuilder.create().texOffs(1084, 328).addBox(-2.25F, -9.486833F, -2.25F, 4.5F, 9.486833F, 4.5F), PartPose.offsetAndRotation(8.0F, -7.0F, 1.0F, 0.10560544F, 0.0F, 2.5829933F));

		bone_great_arm_r_0.addOrReplaceChild("great_arm_r_1", CubeListBuilder.create().texOffs(1036, 268).addBox(-2.025F, -11.445523F, -2.025F, 4.05F, 11.445523F, 4.05F), PartPose.offsetAndRotation(0.0F, -9.486833F, 0.0F, 0.17088522F, 0.04756258F, 0.4656942F));

		// With an empty cube list, twilight is only a pivot 17 above and 7 behind the torso pivot.
		// Rotating it turns the whole ring.
		PartDefinition bone_twilight = bone_torso.addOrReplaceChild("twilight", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -17.0F, 7.0F, 0.0F, 0.0F, 0.0F));

		// Rib i sits at angle i×36 degrees on a circle of radius 13: x = 13·cos, y = -13·sin, with
		// z roll -i·π/5. Each rib therefore keeps the same pose relative to the ring. For example,
		// rib 1 gives 13·cos 36° ≈ 10.517, -13·sin 36° ≈ -7.641 and a roll of -0.628. Texture
		// offsets cycle through 1072, 1108 and 1036.
		bone_twilight.addOrReplaceChild("twilight_rib_0", CubeListBuilder.create().texOffs(1072, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(13.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_twilight.addOrReplaceChild("twilight_rib_1", CubeListBuilder.create().texOffs(1108, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(10.5172205F, -7.641208F, 0.0F, 0.0F, 0.0F, -0.62831855F));

		bone_twilight.addOrReplaceChild("twilight_rib_2", CubeListBuilder.create().texOffs(1036, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(4.017221F, -12.363734F, 0.0F, 0.0F, 0.0F, -1.2566371F));

		bone_twilight.addOrReplaceChild("twilight_rib_3", CubeListBuilder.create().texOffs(1072, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-4.017221F, -12.363734F, 0.0F, 0.0F, 0.0F, -1.8849556F));

		bone_twilight.addOrReplaceChild("twilight_rib_4", CubeListBuilder.create().texOffs(1108, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-10.5172205F, -7.641208F, 0.0F, 0.0F, 0.0F, -2.5132742F));

		bone_twilight.addOrReplaceChild("twilight_rib_5", CubeListBuilder.create().texOffs(1036, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-13.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));

		bone_twilight.addOrReplaceChild("twilight_rib_6", CubeListBuilder.create().texOffs(1072, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-10.5172205F, 7.641208F, 0.0F, 0.0F, 0.0F, -3.7699113F));

		bone_twilight.addOrReplaceChild("twilight_rib_7", CubeListBuilder.create().texOffs(1108, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-4.017221F, 12.363734F, 0.0F, 0.0F, 0.0F, -4.3982296F));

		bone_twilight.addOrReplaceChild("twilight_rib_8", CubeListBuilder.create().texOffs(1036, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(4.017221F, 12.363734F, 0.0F, 0.0F, 0.0F, -5.0265484F));

		// The tenth rib at 324 degrees closes the ring, one 36-degree step before rib 0.
		bone_twilight.addOrReplaceChild("twilight_rib_9", CubeListBuilder.create().texOffs(1072, 452).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(10.5172205F, 7.641208F, 0.0F, 0.0F, 0.0F, -5.6548667F));
		// The size must match the texture sheet, and every texOffs region has to fit inside it.
		// The largest torso box (14×11×9) starts at (1036, 268). Its strip is 2·(14+9)=46 wide and
		// 9+11=20 tall, ending at x 1082.
		return LayerDefinition.create(mesh, 1536, 1024);
	}

	/**
	 * The constructor is private, so the class is used only through the static createLayer.
	 */
	private CorruptTwilightGiantGeometry() {
	}
}
