/*
 * Builds the layer definition for a humanoid-shaped entity model: one torso part at the mesh root
 * carries the head, arms, legs, a spine, a maw, a rectangular portal frame, a column of step bars
 * and two jointed shards. Each part's pose offset and rotation are taken relative to its parent,
 * so posing the torso carries every other part with it. The single entry point, createLayer,
 * builds a fresh mesh on each call and keeps no shared state.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Baked geometry for the corrupt door entity model. */
public final class CorruptDoorGeometry {

    /**
     * Private so the class is only used through its static factory.
     */
    private CorruptDoorGeometry() {}

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // The torso pivot sits 11 units down the root's y axis, and its main box spans y -11 to 1
        // around it; every other offset below is measured from this pivot, since the torso is the
        // only part attached to the root.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(524, 12).addBox(-5.0F, -11.0F, -2.5F, 10.0F, 12.0F, 5.0F)
                .texOffs(548, 42).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
                .texOffs(704, 64).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // An offset of -12 from the torso puts the head pivot at root y -1, one unit above the
        // torso box top (11 - 11 = 0 would be level with it); the z rotation of -0.08726646
        // radians is 5 degrees of sideways tilt.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(524, 12).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                .texOffs(704, 36).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
                .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));

        // Attached to the head rather than the torso, so it follows the head's tilt; its three
        // boxes shrink and each starts further forward (-0.5, -1.0, -1.15) so the layers show in
        // front of one another.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(704, 36).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                .texOffs(640, 202).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        // The pivot at x -6 is one unit outside the torso's half-width of 5, and the 12 degree
        // (0.20943952 radian) z rotation splays the arm outward; the lower arm box overlaps the
        // upper by one unit (8 to 9), and three finger boxes start at y 16.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(524, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(704, 36).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(704, 64).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(704, 8).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(704, 36).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

        // Legs hang from y 1, the bottom edge of the torso's main box, with the foot box reaching
        // forward to z -3.5.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(572, 72).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(524, 12).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(704, 36).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Mirrors the left arm: the x offset and z rotation are negated, only texture offsets
        // differ.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(572, 72).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(704, 8).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(704, 36).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(704, 64).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(704, 8).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(548, 42).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(572, 72).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(704, 8).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Starts at z 3, half a unit behind the torso's back face at 2.5.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(704, 36).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(596, 196).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // Two 31-tall posts span y -17 to 14 at x -11 to -8 and 8 to 11; the 16-wide top and
        // bottom bars fill x -8 to 8 between them, closing a rectangle without overlapping boxes.
        bone_torso.addOrReplaceChild("g7_portal", CubeListBuilder.create().texOffs(704, 8).addBox(-11.0F, -17.0F, -1.0F, 3.0F, 31.0F, 3.0F)
                .texOffs(704, 36).addBox(8.0F, -17.0F, -1.0F, 3.0F, 31.0F, 3.0F)
                .texOffs(596, 196).addBox(-8.0F, 11.0F, -1.0F, 16.0F, 3.0F, 3.0F)
                .texOffs(524, 196).addBox(-8.0F, -17.0F, -1.0F, 16.0F, 3.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -10.0F, 4.0F, 0.0F, 0.0F, 0.0F));

        // Each step box runs from minus its length up to 0 on y, so it swings about one end;
        // pivots drop by 4 per step (1, -3, ... -19), the z rotation alternates sign near 1.65
        // radians, and lengths grow by about one unit each step.
        bone_torso.addOrReplaceChild("floating_step_0_0", CubeListBuilder.create().texOffs(548, 42).addBox(-1.0F, -10.099504F, -1.0F, 2.0F, 10.099504F, 2.0F), PartPose.offsetAndRotation(0.0F, 1.0F, 2.0F, -0.09917726F, 0.0F, 1.670465F));

        bone_torso.addOrReplaceChild("floating_step_1_0", CubeListBuilder.create().texOffs(572, 72).addBox(-1.0F, -11.090536F, -1.0F, 2.0F, 11.090536F, 2.0F), PartPose.offsetAndRotation(0.0F, -3.0F, 2.0F, -0.09028959F, 0.0F, -1.6614562F));

        bone_torso.addOrReplaceChild("floating_step_2_0", CubeListBuilder.create().texOffs(524, 12).addBox(-1.0F, -12.083046F, -1.0F, 2.0F, 12.083046F, 2.0F), PartPose.offsetAndRotation(0.0F, -7.0F, 2.0F, -0.08285536F, 0.0F, 1.6539376F));

        bone_torso.addOrReplaceChild("floating_step_3_0", CubeListBuilder.create().texOffs(548, 42).addBox(-1.0F, -13.076696F, -1.0F, 2.0F, 13.076696F, 2.0F), PartPose.offsetAndRotation(0.0F, -11.0F, 2.0F, -0.07654664F, 0.0F, -1.6475682F));

        bone_torso.addOrReplaceChild("floating_step_4_0", CubeListBuilder.create().texOffs(572, 72).addBox(-1.0F, -14.071247F, -1.0F, 2.0F, 14.071247F, 2.0F), PartPose.offsetAndRotation(0.0F, -15.0F, 2.0F, -0.07112686F, 0.0F, 1.6421038F));

        bone_torso.addOrReplaceChild("floating_step_5_0", CubeListBuilder.create().texOffs(524, 12).addBox(-1.0F, -15.066519F, -1.0F, 2.0F, 15.066519F, 2.0F), PartPose.offsetAndRotation(0.0F, -19.0F, 2.0F, -0.06642116F, 0.0F, -1.6373645F));

        PartDefinition bone_threshold_shard_l_0 = bone_torso.addOrReplaceChild("threshold_shard_l_0", CubeListBuilder.create().texOffs(560, 196).addBox(-1.0F, -10.816654F, -1.0F, 2.0F, 10.816654F, 2.0F), PartPose.offsetAndRotation(-9.0F, -21.0F, 4.0F, 0.0F, 0.0F, -0.98279375F));

        // The child offset equals the parent box length, so the joint sits at the parent shard's
        // tip; -0.775 is half of 1.55, keeping the thinner box centred on its pivot.
        bone_threshold_shard_l_0.addOrReplaceChild("threshold_shard_l_1", CubeListBuilder.create().texOffs(596, 196).addBox(-0.775F, -10.816654F, -0.775F, 1.55F, 10.816654F, 1.55F), PartPose.offsetAndRotation(0.0F, -10.816654F, 0.0F, 0.09258224F, 0.0F, -1.7782925F));

        // Mirrors the left shard with x and z rotation negated.
        PartDefinition bone_threshold_shard_r_0 = bone_torso.addOrReplaceChild("threshold_shard_r_0", CubeListBuilder.create().texOffs(524, 196).addBox(-1.0F, -10.816654F, -1.0F, 2.0F, 10.816654F, 2.0F), PartPose.offsetAndRotation(9.0F, -21.0F, 4.0F, 0.0F, 0.0F, 0.98279375F));

        bone_threshold_shard_r_0.addOrReplaceChild("threshold_shard_r_1", CubeListBuilder.create().texOffs(560, 196).addBox(-0.775F, -10.816654F, -0.775F, 1.55F, 10.816654F, 1.55F), PartPose.offsetAndRotation(0.0F, -10.816654F, 0.0F, 0.09258224F, 0.0F, 1.7782925F));

        // The 1536 by 1024 texture size must cover every texOffs above plus each box's unwrapped
        // size.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
