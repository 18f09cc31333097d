/*
 * Builds the model layer for one creature as a fixed tree of named parts, with the torso on the
 * mesh root and every other part hanging from the torso or from one of its children. Each
 * addOrReplaceChild call adds boxes in the parent's local space. Each part's pose offset is
 * measured from the parent's pivot, and its rotations are in radians, so a parent's pose carries
 * all of its descendants. Left and right chains of roots and antler branches are built as mirrored
 * pairs. The finished mesh is wrapped with the texture size that every texOffs origin is laid out
 * against.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no state; its one static method builds a new LayerDefinition on every call.
 */
public final class CorruptMotherGeometry {
    /**
     * Private so the class is never instantiated; createLayer is reached statically.
     */
    private CorruptMotherGeometry() {
    }

    /**
     * Builds the whole tree from scratch each time and takes no input, so repeated calls give
     * equal definitions.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();
        // The torso pivot sits at y 11 on the mesh root. Model space has Y growing downward, so
        // negative box Y values lie above the pivot: the first box spans -11 to 1. The fourth box,
        // 12 by 13 by 9, overlaps the first and reuses its texture origin 780,780.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild(
                "torso",
                CubeListBuilder.create().texOffs(780, 780).addBox(-4.0F, -11.0F, -3.0F, 8.0F, 12.0F, 6.0F)
                        .texOffs(804, 810).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
                        .texOffs(960, 832).addBox(-1.0F, -10.0F, -4.1F, 2.0F, 8.0F, 1.0F)
                        .texOffs(780, 780).addBox(-6.0F, -10.0F, -4.0F, 12.0F, 13.0F, 9.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F)
        );
        // The head pivot is 12 above the torso pivot, one unit above the torso's top face at -11,
        // and is rolled 0.08726646 rad (5 degrees) about Z. Its third box is 0.3 deep, spanning z
        // -4.95 to -4.65, so it stands just in front of the second box's face at -4.8.
        PartDefinition bone_head = bone_torso.addOrReplaceChild(
                "head",
                CubeListBuilder.create().texOffs(780, 780).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                        .texOffs(960, 804).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
                        .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F),
                PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F)
        );
        // Hangs from the head, not the torso, so it follows the head's roll. Its three boxes
        // shrink and step forward, with faces at z -0.5, -1.0 and -1.15 from a pivot at z -4.2.
        // Each size is 1.2 times the matching seed box, for example 2.1 * 1.2 = 2.52.
        bone_head.addOrReplaceChild(
                "brow_eye",
                CubeListBuilder.create().texOffs(960, 804).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                        .texOffs(896, 970).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                        .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
                PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F)
        );
        // The pivot sits at the torso side, x -6, and is rolled 0.20943952 rad (12 degrees) about
        // Z. The lower box starts at y 8, overlapping the 9-long upper box by one unit. Three
        // 1-wide boxes start at y 16, with lengths 5, 5.5 and 6.
        bone_torso.addOrReplaceChild(
                "left_arm",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                        .texOffs(960, 804).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                        .texOffs(960, 832).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                        .texOffs(960, 776).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                        .texOffs(960, 804).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F)
        );
        // Boxes stack downward from -1 to 6, then 5 to 11, then a 2-high foot from 10 to 12. The
        // foot's z range of -3.5 to 1.5 reaches forward of the shin.
        bone_torso.addOrReplaceChild(
                "left_leg",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                        .texOffs(780, 780).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                        .texOffs(960, 804).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F)
        );
        // Same boxes as left_arm, with the x offset and the Z roll negated. The three thin boxes
        // keep their local x order, so the 6-long one is at +x on both arms.
        bone_torso.addOrReplaceChild(
                "right_arm",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                        .texOffs(960, 776).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                        .texOffs(960, 804).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                        .texOffs(960, 832).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                        .texOffs(960, 776).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
                PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F)
        );
        // Differs from left_leg only in the sign of the x offset and in the texture origins.
        bone_torso.addOrReplaceChild(
                "right_leg",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                        .texOffs(828, 840).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                        .texOffs(960, 776).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
                PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F)
        );
        // The spine box runs from the torso's first back face at z 3 to z 6, one unit past the
        // fourth box's back at 5. Vertically it spans -12 to 1 in torso space.
        bone_torso.addOrReplaceChild(
                "g8_spine",
                CubeListBuilder.create().texOffs(960, 804).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F)
        );
        // The pivot is at z -4 and the box starts at -0.2, so the maw spans z -4.2 to -2.2. That
        // puts it 0.2 ahead of the torso front at -4.0.
        bone_torso.addOrReplaceChild(
                "g6_lower_maw",
                CubeListBuilder.create().texOffs(852, 964).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F)
        );
        // First segment of a two-part root chain. Its box runs from y minus its length up to 0, so
        // the segment grows away from its pivot along local -Y.
        PartDefinition bone_root_l_0_0 = bone_torso.addOrReplaceChild(
                "root_l_0_0",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.5F, -6.5574384F, -1.5F, 3.0F, 6.5574384F, 3.0F),
                PartPose.offsetAndRotation(-3.0F, 1.0F, 2.0F, -0.47517684F, 0.0F, -2.1112158F)
        );
        // The offset y equals minus the parent box's length, -6.5574384. This puts the pivot at
        // the parent's far end, so the chain stays joined under any parent rotation. A changed
        // first-segment length needs this offset changed to match.
        bone_root_l_0_0.addOrReplaceChild(
                "root_l_0_1",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.275F, -11.0F, -1.275F, 2.55F, 11.0F, 2.55F),
                PartPose.offsetAndRotation(-0.0F, -6.5574384F, -0.0F, 0.61806756F, 0.19712178F, -0.39865237F)
        );
        // Root pivots step 3 units up the torso (1, -2, -5, -8), while first-segment lengths grow:
        // 6.5574384, 7.81025, 9.110434, 10.440307.
        PartDefinition bone_root_l_1_0 = bone_torso.addOrReplaceChild(
                "root_l_1_0",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.5F, -7.81025F, -1.5F, 3.0F, 7.81025F, 3.0F),
                PartPose.offsetAndRotation(-3.0F, -2.0F, 2.0F, -0.39424437F, 0.0F, -2.158799F)
        );
        // Offset by -7.81025, the parent's length; this segment is 12.529964 long.
        bone_root_l_1_0.addOrReplaceChild(
                "root_l_1_1",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.275F, -12.529964F, -1.275F, 2.55F, 12.529964F, 2.55F),
                PartPose.offsetAndRotation(-0.0F, -7.81025F, 0.0F, 0.35292587F, 0.17951018F, -0.45135367F)
        );
        // Down the list of roots, the X tilt lessens from -0.47517684 to -0.2914568 while the Z
        // roll grows from 2.1112158 to 2.2142975 in magnitude.
        PartDefinition bone_root_l_2_0 = bone_torso.addOrReplaceChild(
                "root_l_2_0",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.5F, -9.110434F, -1.5F, 3.0F, 9.110434F, 3.0F),
                PartPose.offsetAndRotation(-3.0F, -5.0F, 2.0F, -0.33555448F, 0.0F, -2.1910458F)
        );
        // Again attached at the parent tip, -9.110434.
        bone_root_l_2_0.addOrReplaceChild(
                "root_l_2_1",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.275F, -14.456832F, -1.275F, 2.55F, 14.456832F, 2.55F),
                PartPose.offsetAndRotation(-0.0F, -9.110434F, -0.0F, 0.15538923F, 0.16381872F, -0.49381468F)
        );
        PartDefinition bone_root_l_3_0 = bone_torso.addOrReplaceChild(
                "root_l_3_0",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.5F, -10.440307F, -1.5F, 3.0F, 10.440307F, 3.0F),
                PartPose.offsetAndRotation(-3.0F, -8.0F, 2.0F, -0.2914568F, 0.0F, -2.2142975F)
        );
        // Longest segment at 16.643316, with an X rotation near zero.
        bone_root_l_3_0.addOrReplaceChild(
                "root_l_3_1",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.275F, -16.643316F, -1.275F, 2.55F, 16.643316F, 2.55F),
                PartPose.offsetAndRotation(-0.0F, -10.440307F, 0.0F, 0.00814858F, 0.14996715F, -0.52784413F)
        );
        // Attached to the torso at y -17 rather than to the head, so the head's pose does not move
        // the antlers.
        PartDefinition bone_antler_branch_l_0 = bone_torso.addOrReplaceChild(
                "antler_branch_l_0",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.15F, -8.062258F, -1.15F, 2.3F, 8.062258F, 2.3F),
                PartPose.offsetAndRotation(-2.0F, -17.0F, 1.0F, -0.2506869F, 0.0F, -0.69473827F)
        );
        // Thinner (1.85) than its 2.3 parent, tapering as the root segments do from 3 to 2.55.
        bone_antler_branch_l_0.addOrReplaceChild(
                "antler_branch_l_1",
                CubeListBuilder.create().texOffs(804, 810).addBox(-0.925F, -6.78233F, -0.925F, 1.85F, 6.78233F, 1.85F),
                PartPose.offsetAndRotation(-0.0F, -8.062258F, -0.0F, 0.08245505F, 0.09959549F, -0.40087476F)
        );
        // Right roots mirror the left ones: x offset 3 instead of -3, the same X tilt, and a
        // negated Z roll. The boxes stay identical because each is centred on x.
        PartDefinition bone_root_r_0_0 = bone_torso.addOrReplaceChild(
                "root_r_0_0",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.5F, -6.5574384F, -1.5F, 3.0F, 6.5574384F, 3.0F),
                PartPose.offsetAndRotation(3.0F, 1.0F, 2.0F, -0.47517684F, 0.0F, 2.1112158F)
        );
        // Y and Z rotations are both negated from root_l_0_1 (-0.19712178, 0.39865237), so the
        // bend mirrors the left one.
        bone_root_r_0_0.addOrReplaceChild(
                "root_r_0_1",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.275F, -11.0F, -1.275F, 2.55F, 11.0F, 2.55F),
                PartPose.offsetAndRotation(0.0F, -6.5574384F, -0.0F, 0.61806756F, -0.19712178F, 0.39865237F)
        );
        PartDefinition bone_root_r_1_0 = bone_torso.addOrReplaceChild(
                "root_r_1_0",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.5F, -7.81025F, -1.5F, 3.0F, 7.81025F, 3.0F),
                PartPose.offsetAndRotation(3.0F, -2.0F, 2.0F, -0.39424437F, 0.0F, 2.158799F)
        );
        bone_root_r_1_0.addOrReplaceChild(
                "root_r_1_1",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.275F, -12.529964F, -1.275F, 2.55F, 12.529964F, 2.55F),
                PartPose.offsetAndRotation(0.0F, -7.81025F, 0.0F, 0.35292587F, -0.17951018F, 0.45135367F)
        );
        PartDefinition bone_root_r_2_0 = bone_torso.addOrReplaceChild(
                "root_r_2_0",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.5F, -9.110434F, -1.5F, 3.0F, 9.110434F, 3.0F),
                PartPose.offsetAndRotation(3.0F, -5.0F, 2.0F, -0.33555448F, 0.0F, 2.1910458F)
        );
        bone_root_r_2_0.addOrReplaceChild(
                "root_r_2_1",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.275F, -14.456832F, -1.275F, 2.55F, 14.456832F, 2.55F),
                PartPose.offsetAndRotation(0.0F, -9.110434F, -0.0F, 0.15538923F, -0.16381872F, 0.49381468F)
        );
        // Same pattern at the highest pivot, y -8.
        PartDefinition bone_root_r_3_0 = bone_torso.addOrReplaceChild(
                "root_r_3_0",
                CubeListBuilder.create().texOffs(828, 840).addBox(-1.5F, -10.440307F, -1.5F, 3.0F, 10.440307F, 3.0F),
                PartPose.offsetAndRotation(3.0F, -8.0F, 2.0F, -0.2914568F, 0.0F, 2.2142975F)
        );
        bone_root_r_3_0.addOrReplaceChild(
                "root_r_3_1",
                CubeListBuilder.create().texOffs(780, 780).addBox(-1.275F, -16.643316F, -1.275F, 2.55F, 16.643316F, 2.55F),
                PartPose.offsetAndRotation(0.0F, -10.440307F, 0.0F, 0.00814858F, -0.14996715F, 0.52784413F)
        );
        // Mirrors antler_branch_l_0 at x 2 with a Z roll of +0.69473827.
        PartDefinition bone_antler_branch_r_0 = bone_torso.addOrReplaceChild(
                "antler_branch_r_0",
                CubeListBuilder.create().texOffs(804, 810).addBox(-1.15F, -8.062258F, -1.15F, 2.3F, 8.062258F, 2.3F),
                PartPose.offsetAndRotation(2.0F, -17.0F, 1.0F, -0.2506869F, 0.0F, 0.69473827F)
        );
        bone_antler_branch_r_0.addOrReplaceChild(
                "antler_branch_r_1",
                CubeListBuilder.create().texOffs(828, 840).addBox(-0.925F, -6.78233F, -0.925F, 1.85F, 6.78233F, 1.85F),
                PartPose.offsetAndRotation(0.0F, -8.062258F, -0.0F, 0.08245505F, -0.09959549F, 0.40087476F)
        );
        // The three seed parts have identical boxes and differ only in x offset (-3, 0, 3). Each
        // sits at z -5, so its boxes reach from z -4.5 forward, ahead of the torso front faces at
        // -4.0 and -4.1.
        bone_torso.addOrReplaceChild(
                "seed_0",
                CubeListBuilder.create().texOffs(960, 776).addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
                        .texOffs(896, 970).addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
                        .texOffs(268, 16).addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
                PartPose.offsetAndRotation(-3.0F, -4.0F, -5.0F, 0.0F, 0.0F, 0.0F)
        );
        // Centre seed, directly below the maw's pivot line at x 0.
        bone_torso.addOrReplaceChild(
                "seed_1",
                CubeListBuilder.create().texOffs(960, 776).addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
                        .texOffs(896, 970).addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
                        .texOffs(268, 16).addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
                PartPose.offsetAndRotation(0.0F, -4.0F, -5.0F, 0.0F, 0.0F, 0.0F)
        );
        // Right seed, mirroring seed_0 across x.
        bone_torso.addOrReplaceChild(
                "seed_2",
                CubeListBuilder.create().texOffs(960, 776).addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
                        .texOffs(896, 970).addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
                        .texOffs(268, 16).addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
                PartPose.offsetAndRotation(3.0F, -4.0F, -5.0F, 0.0F, 0.0F, 0.0F)
        );
        // Texture width 1536 and height 1024 are the space every texOffs origin addresses; the
        // largest origins used are u 960 and v 970.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
