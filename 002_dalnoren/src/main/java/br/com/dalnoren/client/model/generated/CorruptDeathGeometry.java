/*
 * Builds the static part tree for a jointed figure and packages it as a layer definition sampled
 * from a 1536 by 1024 texture. Everything hangs off one torso part under the mesh root, so posing
 * the torso moves every other part. Each part pairs a list of textured boxes with a pose: a pivot
 * offset plus x, y and z rotations in radians, both relative to its parent. Rib and antler parts
 * form chains in which each segment is a child of the one before, with its pivot placed at the tip
 * of its parent's box. The class keeps no state, and each call builds a fresh mesh.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holder for the single factory method; it has no fields, so concurrent or repeated calls share
 * nothing.
 */
public final class CorruptDeathGeometry {
    /**
     * Private so the class is only used through its static factory and never instantiated.
     */
    private CorruptDeathGeometry() {
    }

    /**
     * Builds the whole hierarchy top-down: a part must exist before children can be added to its
     * PartDefinition. A second addOrReplaceChild with the same name under the same parent replaces
     * the earlier part and its subtree, so part names must stay unique per parent.
     */
    public static LayerDefinition createLayer() {
        // Model space puts negative y upward, so negative y offsets below place parts above their
        // parent's pivot.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // Torso pivot sits 11 units down in root space, and its main box spans y -11 to 1, so its
        // top face lands at 11 - 11 = 0. The texOffs before each box sets the UV origin for that
        // box only; offsets such as 780,268 are shared with the head and left arm, so repainting
        // that texture region changes all of them.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(780, 268).addBox(-4.0F, -11.0F, -3.0F, 8.0F, 12.0F, 6.0F, new CubeDeformation(0.0F)).texOffs(804, 298).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(960, 320).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Head pivot is 12 above the torso pivot, at absolute y -1, and its main box reaches down
        // to +1, so the head's bottom meets the torso top at y 0. The 0.08726646 z rotation is 5
        // degrees, giving the head a slight sideways tilt.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(780, 268).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F, new CubeDeformation(0.0F)).texOffs(960, 292).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F, new CubeDeformation(0.0F)).texOffs(816, 452).addBox(-3.0F, -7.0F, -5.0F, 6.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));

        // Child of the head, so it follows the head's tilt; z -4.2 places it just behind the
        // head's front plate, which runs from z -5 to -4, and the nested boxes poke forward from
        // there.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(960, 292).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F, new CubeDeformation(0.0F)).texOffs(896, 458).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F, new CubeDeformation(0.0F)).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        // Pivot at x -6, just past the torso's left face at x -4. The z roll of 0.20943952 is 12
        // degrees; right_arm uses the negated value so the pair splays symmetrically. Upper and
        // lower boxes overlap one unit (0..9 and 8..17), and the three thin boxes at y 16 sit side
        // by side at x -1.8, -0.55 and 0.7 with lengths 5, 5.5 and 6.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(780, 268).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(960, 292).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(960, 320).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(960, 264).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F, new CubeDeformation(0.0F)).texOffs(960, 292).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

        // Pivot 1 below the torso pivot, near the torso box's bottom edge at y 1; x -2.5 mirrors
        // right_leg's 2.5.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(828, 328).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F, new CubeDeformation(0.0F)).texOffs(780, 268).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F, new CubeDeformation(0.0F)).texOffs(960, 292).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Mirror of left_arm: same box layout and opposite x offset and roll, but different
        // texture offsets, so the two arms need not look identical.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(828, 328).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(960, 264).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F, new CubeDeformation(0.0F)).texOffs(960, 292).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(960, 320).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F, new CubeDeformation(0.0F)).texOffs(960, 264).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(804, 298).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F, new CubeDeformation(0.0F)).texOffs(828, 328).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F, new CubeDeformation(0.0F)).texOffs(960, 264).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Pivot z 3 is the torso box's back face, which spans z -3 to 3, so this box starts flush
        // with the back.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(960, 292).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        // Attached to the torso rather than the head, so head rotation does not move it.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(852, 452).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // First of six left rib chains, all pivoting on the torso's back face (z 3) at y -10, -8,
        // -6, -4, -2 and 0, two units apart. Each segment's box is built pointing toward negative
        // y. The -1.5707964 z rotation (a quarter turn) swings it to point mostly toward negative
        // x, away from the centre line, and the small x rotation tilts it.
        PartDefinition bone_exposed_rib_l_0_0 = bone_torso.addOrReplaceChild("exposed_rib_l_0_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -10.0F, 3.0F, 0.14189705F, 0.0F, -1.5707964F));

        // The pivot's y of -7.071068 equals the parent box's length, so this segment starts
        // exactly at the parent's tip. Changing a parent's box length without matching this offset
        // opens a gap or overlap at the joint. The y rotation cancels the parent's x tilt value in
        // a different axis, bending the chain around the body.
        PartDefinition bone_exposed_rib_l_0_1 = bone_exposed_rib_l_0_0.addOrReplaceChild("exposed_rib_l_0_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -7.071068F, 0.0F, 1.1071488F, -0.14189705F, -1.5707964F));

        // Same tip-to-pivot rule, one level down: -6.708204 matches the length of
        // exposed_rib_l_0_1's box. This is the chain's last segment, so nothing depends on its own
        // length.
        bone_exposed_rib_l_0_1.addOrReplaceChild("exposed_rib_l_0_2", CubeListBuilder.create().texOffs(960, 320).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, -1.1071488F, -1.5707964F));

        // Identical to the rib chain above except the pivot is two units lower; the rows differ
        // only in that y value.
        PartDefinition bone_exposed_rib_l_1_0 = bone_torso.addOrReplaceChild("exposed_rib_l_1_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -8.0F, 3.0F, 0.14189705F, 0.0F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_1_1 = bone_exposed_rib_l_1_0.addOrReplaceChild("exposed_rib_l_1_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -7.071068F, 0.0F, 1.1071488F, -0.14189705F, -1.5707964F));

        bone_exposed_rib_l_1_1.addOrReplaceChild("exposed_rib_l_1_2", CubeListBuilder.create().texOffs(960, 320).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, -1.1071488F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_2_0 = bone_torso.addOrReplaceChild("exposed_rib_l_2_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -6.0F, 3.0F, 0.14189705F, 0.0F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_2_1 = bone_exposed_rib_l_2_0.addOrReplaceChild("exposed_rib_l_2_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -7.071068F, 0.0F, 1.1071488F, -0.14189705F, -1.5707964F));

        bone_exposed_rib_l_2_1.addOrReplaceChild("exposed_rib_l_2_2", CubeListBuilder.create().texOffs(960, 320).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, -1.1071488F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_3_0 = bone_torso.addOrReplaceChild("exposed_rib_l_3_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -4.0F, 3.0F, 0.14189705F, 0.0F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_3_1 = bone_exposed_rib_l_3_0.addOrReplaceChild("exposed_rib_l_3_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -7.071068F, 0.0F, 1.1071488F, -0.14189705F, -1.5707964F));

        bone_exposed_rib_l_3_1.addOrReplaceChild("exposed_rib_l_3_2", CubeListBuilder.create().texOffs(960, 320).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, -1.1071488F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_4_0 = bone_torso.addOrReplaceChild("exposed_rib_l_4_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -2.0F, 3.0F, 0.14189705F, 0.0F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_4_1 = bone_exposed_rib_l_4_0.addOrReplaceChild("exposed_rib_l_4_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -7.071068F, 0.0F, 1.1071488F, -0.14189705F, -1.5707964F));

        bone_exposed_rib_l_4_1.addOrReplaceChild("exposed_rib_l_4_2", CubeListBuilder.create().texOffs(960, 320).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, -1.1071488F, -1.5707964F));

        // Lowest left rib row, at y 0, level with the torso pivot.
        PartDefinition bone_exposed_rib_l_5_0 = bone_torso.addOrReplaceChild("exposed_rib_l_5_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 0.0F, 3.0F, 0.14189705F, 0.0F, -1.5707964F));

        PartDefinition bone_exposed_rib_l_5_1 = bone_exposed_rib_l_5_0.addOrReplaceChild("exposed_rib_l_5_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -7.071068F, 0.0F, 1.1071488F, -0.14189705F, -1.5707964F));

        bone_exposed_rib_l_5_1.addOrReplaceChild("exposed_rib_l_5_2", CubeListBuilder.create().texOffs(960, 320).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, -1.1071488F, -1.5707964F));

        // Antlers are children of the torso, not the head, so they do not follow the head's tilt.
        // The pivot at y -18 sits one unit inside the head's top face, which is at -12 - 7 = -19
        // relative to the torso. The z rotation of 0.5585993 splays it outward, and antler_r_0
        // mirrors it with the opposite sign.
        PartDefinition bone_antler_l_0 = bone_torso.addOrReplaceChild("antler_l_0", CubeListBuilder.create().texOffs(960, 264).addBox(-0.8F, -9.643651F, -0.8F, 1.6F, 9.643651F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, -18.0F, 0.0F, -0.20890655F, 0.0F, -0.5585993F));

        // Starts at the first segment's tip (-9.643651 matches its box length). The y and z
        // rotations are negated in antler_r_1 to mirror the bend.
        bone_antler_l_0.addOrReplaceChild("antler_l_1", CubeListBuilder.create().texOffs(960, 292).addBox(-0.575F, -5.477226F, -0.575F, 1.15F, 5.477226F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0F, -9.643651F, -0.0F, -0.01415458F, 0.12277428F, -0.6212506F));

        // Right rib chains repeat the left ones with x offset +1, z rotation +π/2 so segments
        // point toward positive x, and the y rotations of later segments negated. The x rotations
        // stay the same, so both sides tilt the same way front to back.
        PartDefinition bone_exposed_rib_r_0_0 = bone_torso.addOrReplaceChild("exposed_rib_r_0_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -10.0F, 3.0F, 0.14189705F, 0.0F, 1.5707964F));

        // Tip-to-pivot link as on the left side: -7.071068 matches exposed_rib_r_0_0's box length.
        PartDefinition bone_exposed_rib_r_0_1 = bone_exposed_rib_r_0_0.addOrReplaceChild("exposed_rib_r_0_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.071068F, 0.0F, 1.1071488F, 0.14189705F, 1.5707964F));

        // End segment of the right chain; texture offsets are rotated one step relative to the
        // matching left segment.
        bone_exposed_rib_r_0_1.addOrReplaceChild("exposed_rib_r_0_2", CubeListBuilder.create().texOffs(960, 292).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, 1.1071488F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_1_0 = bone_torso.addOrReplaceChild("exposed_rib_r_1_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -8.0F, 3.0F, 0.14189705F, 0.0F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_1_1 = bone_exposed_rib_r_1_0.addOrReplaceChild("exposed_rib_r_1_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.071068F, 0.0F, 1.1071488F, 0.14189705F, 1.5707964F));

        bone_exposed_rib_r_1_1.addOrReplaceChild("exposed_rib_r_1_2", CubeListBuilder.create().texOffs(960, 292).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, 1.1071488F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_2_0 = bone_torso.addOrReplaceChild("exposed_rib_r_2_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -6.0F, 3.0F, 0.14189705F, 0.0F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_2_1 = bone_exposed_rib_r_2_0.addOrReplaceChild("exposed_rib_r_2_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.071068F, 0.0F, 1.1071488F, 0.14189705F, 1.5707964F));

        bone_exposed_rib_r_2_1.addOrReplaceChild("exposed_rib_r_2_2", CubeListBuilder.create().texOffs(960, 292).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, 1.1071488F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_3_0 = bone_torso.addOrReplaceChild("exposed_rib_r_3_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -4.0F, 3.0F, 0.14189705F, 0.0F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_3_1 = bone_exposed_rib_r_3_0.addOrReplaceChild("exposed_rib_r_3_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.071068F, 0.0F, 1.1071488F, 0.14189705F, 1.5707964F));

        bone_exposed_rib_r_3_1.addOrReplaceChild("exposed_rib_r_3_2", CubeListBuilder.create().texOffs(960, 292).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, 1.1071488F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_4_0 = bone_torso.addOrReplaceChild("exposed_rib_r_4_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, -2.0F, 3.0F, 0.14189705F, 0.0F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_4_1 = bone_exposed_rib_r_4_0.addOrReplaceChild("exposed_rib_r_4_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.071068F, 0.0F, 1.1071488F, 0.14189705F, 1.5707964F));

        bone_exposed_rib_r_4_1.addOrReplaceChild("exposed_rib_r_4_2", CubeListBuilder.create().texOffs(960, 292).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, 1.1071488F, 1.5707964F));

        // Lowest right rib row at y 0, mirroring exposed_rib_l_5_0.
        PartDefinition bone_exposed_rib_r_5_0 = bone_torso.addOrReplaceChild("exposed_rib_r_5_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.6F, -7.071068F, -0.6F, 1.2F, 7.071068F, 1.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.0F, 0.0F, 3.0F, 0.14189705F, 0.0F, 1.5707964F));

        PartDefinition bone_exposed_rib_r_5_1 = bone_exposed_rib_r_5_0.addOrReplaceChild("exposed_rib_r_5_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.375F, -6.708204F, -0.375F, 0.75F, 6.708204F, 0.75F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -7.071068F, 0.0F, 1.1071488F, 0.14189705F, 1.5707964F));

        bone_exposed_rib_r_5_1.addOrReplaceChild("exposed_rib_r_5_2", CubeListBuilder.create().texOffs(960, 292).addBox(-0.325F, -6.0827627F, -0.325F, 0.65F, 6.0827627F, 0.65F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.708204F, -0.0F, 0.16514868F, 1.1071488F, 1.5707964F));

        // Mirror of antler_l_0: same pivot height, opposite x and z rotation sign.
        PartDefinition bone_antler_r_0 = bone_torso.addOrReplaceChild("antler_r_0", CubeListBuilder.create().texOffs(960, 320).addBox(-0.8F, -9.643651F, -0.8F, 1.6F, 9.643651F, 1.6F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, -18.0F, 0.0F, -0.20890655F, 0.0F, 0.5585993F));

        bone_antler_r_0.addOrReplaceChild("antler_r_1", CubeListBuilder.create().texOffs(960, 264).addBox(-0.575F, -5.477226F, -0.575F, 1.15F, 5.477226F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -9.643651F, -0.0F, -0.01415458F, -0.12277428F, 0.6212506F));

        // The texture dimensions must cover every texOffs region used above; the largest offsets
        // (960 across, 452 down) plus their box UV footprints have to stay inside 1536 by 1024.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
