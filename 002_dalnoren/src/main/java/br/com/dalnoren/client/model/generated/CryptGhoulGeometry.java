/*
 * Builds the mesh for a jointed figure as a Minecraft LayerDefinition mapped onto one 1024 by 1024
 * texture. createLayer grows a tree of named parts from a pivot-only root: a tilted body carries
 * ribs, legs with shins and toes, arms with forearms, hands, fingers, talons and thumbs, a head
 * with a jaw, and a small front plate. Each PartPose is measured in its parent's space, so moving
 * or rotating a part carries its whole subtree with it. Nothing is stored between calls, and each
 * call returns a newly built definition.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the static factory; the private constructor keeps it from being instantiated.
 */
public final class CryptGhoulGeometry {
    private CryptGhoulGeometry() {
    }

    /**
     * Texture offsets advance along a row by a cube's unwrapped width, 2*(width+depth), plus a
     * margin of about 2. The 9x10x7 body cube at u=1 spans 32 columns, so the next cube starts at
     * u=35. The first row is as tall as the body's height+depth, 17 pixels, so the second row
     * starts at v=20.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // This part has no cubes and no rotation; it only moves the pivot to y=24, the ground line
        // of entity model space, where y grows downward. The body below pivots 15 units above it,
        // at y=9, and is pitched -0.2094 rad (-12°). Among the body's cubes, a column of six
        // 1.6x1.1x1.3 blocks sits 1.8 units apart, from y=-1.05 to -10.05, at z=4.15. That is just
        // past the body's back face at z=4.9, and their texture offsets step by 8 (u=65 to 105).
        PartDefinition bone_root = root.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // All cubes are undeformed and use half-scale texture coordinates.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-4.5F, -11.0F, -2.1F, 9.0F, 10.0F, 7.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(35, 1).addBox(-2.7F, -3.0F, -2.25F, 5.4F, 6.0F, 4.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(57, 1).addBox(-3.4F, -9.2F, -3.2F, 6.8F, 6.4F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(75, 1).addBox(-0.5F, -9.6F, -3.9F, 1.0F, 7.2F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(65, 20).addBox(-0.8F, -1.05F, 4.15F, 1.6F, 1.1F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(73, 20).addBox(-0.8F, -2.85F, 4.15F, 1.6F, 1.1F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(81, 20).addBox(-0.8F, -4.65F, 4.15F, 1.6F, 1.1F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(89, 20).addBox(-0.8F, -6.45F, 4.15F, 1.6F, 1.1F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(97, 20).addBox(-0.8F, -8.25F, 4.15F, 1.6F, 1.1F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(105, 20).addBox(-0.8F, -10.05F, 4.15F, 1.6F, 1.1F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -15.0F, 1.0F, -0.20943952F, 0.0F, 0.0F));

        // Four ribs per side sit 1.6 units apart in Y (-3.5, -5.1, -6.7, -8.3), at z=-3.2, in
        // front of the body's front face at z=-2.1. Each rib box runs from y=-3.3793 to 0, so it
        // grows from its own pivot. The Z rotation of -1.6313 rad (about -93.5°) swings that spike
        // round to point toward -X, so the right ribs stick out sideways.
        bone_body.addOrReplaceChild("rib_right_0", CubeListBuilder.create().texOffs(81, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, -3.5F, -3.2F, -0.20865114F, 0.0F, -1.6313283F));
        bone_body.addOrReplaceChild("rib_right_1", CubeListBuilder.create().texOffs(86, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, -5.1F, -3.2F, -0.20865114F, 0.0F, -1.6313283F));
        bone_body.addOrReplaceChild("rib_right_2", CubeListBuilder.create().texOffs(91, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, -6.7F, -3.2F, -0.20865114F, 0.0F, -1.6313283F));
        bone_body.addOrReplaceChild("rib_right_3", CubeListBuilder.create().texOffs(96, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, -8.3F, -3.2F, -0.20865114F, 0.0F, -1.6313283F));

        // The leg pivots below the body (y=1 in body space), pitched 0.2618 rad (15°) and rolled
        // 0.0873 rad (5°). Because it is a body child, the body's -12° pitch is applied first, so
        // against the root the leg leans only about 3°. The box spans x from -1.75 to 1.35, the
        // mirror of the left leg's -1.35 to 1.75.
        PartDefinition bone_leg_right = bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create().texOffs(101, 1).addBox(-1.75F, 0.15F, -1.4F, 3.1F, 6.5F, 3.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.2F, 1.0F, 0.0F, 0.2617994F, 0.0F, 0.08726646F));

        // The shin pivots at y=6.7, the lower end of the leg box (0.15+6.5=6.65), and bends by
        // -0.4189 rad (-24°). Its second cube reaches from z=0.6 to z=-5.2 toward -Z, the side the
        // face cubes are on, at the shin's bottom (y 4.8 to 6.8).
        PartDefinition bone_shin_right = bone_leg_right.addOrReplaceChild("shin_right", CubeListBuilder.create().texOffs(117, 1).addBox(-1.05F, -0.15F, -1.8F, 2.1F, 5.5F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(128, 1).addBox(-1.6F, 4.8F, -5.2F, 3.2F, 2.0F, 5.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.2F, 6.7F, 0.4F, -0.41887903F, 0.0F, 0.0F));

        // Three toes sit at x=-0.9, 0 and 0.9, near the tip of the foot cube (z=-4.1). Each toe
        // box runs from y=-1.8138 to 0. A Z rotation near π (±2.9442 rad, about ±168.7°, and
        // exactly π for the middle toe) flips the spike to extend along +Y, and the outer two
        // splay by about 11°. The X rotation of about 56° then tilts all three.
        bone_shin_right.addOrReplaceChild("toe_right_0", CubeListBuilder.create().texOffs(148, 1).addBox(-0.3F, -1.8138F, -0.3F, 0.6F, 1.8138F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 5.7F, -4.1F, 0.97370905F, 0.0F, -2.9441972F));
        bone_shin_right.addOrReplaceChild("toe_right_1", CubeListBuilder.create().texOffs(153, 1).addBox(-0.3F, -1.8028F, -0.3F, 0.6F, 1.8028F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 5.7F, -4.1F, 0.98279375F, 0.0F, 3.1415927F));
        bone_shin_right.addOrReplaceChild("toe_right_2", CubeListBuilder.create().texOffs(158, 1).addBox(-0.3F, -1.8138F, -0.3F, 0.6F, 1.8138F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 5.7F, -4.1F, 0.97370905F, 0.0F, 2.9441972F));

        // The upper arm hangs from the body's top outer corner: the body box spans x -4.5 to 4.5
        // and y -11 to -1, and the pivot is at x=-4.5, y=-8. It is pitched 0.1571 rad (9°) and
        // rolled 0.1920 rad (11°). The second cube extends down to y=7, where the forearm pivots.
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(163, 1).addBox(-2.15F, -0.95F, -2.1F, 3.7F, 4.5F, 4.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(181, 1).addBox(-2.0F, 2.0F, -1.6F, 2.2F, 5.0F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.5F, -8.0F, 0.0F, 0.15707964F, 0.0F, 0.19198622F));

        // The forearm is pitched 0.3491 rad (20°) and rolled 7°. Its 7-unit shaft ends at y=7,
        // which is the hand's pivot, and the 0.9-unit band (y 6.05 to 6.95) wraps that end.
        PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(193, 1).addBox(-1.05F, 0.0F, -1.4F, 1.9F, 7.0F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(204, 1).addBox(-1.35F, 6.05F, -1.7F, 2.5F, 0.9F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 7.0F, -0.5F, 0.34906584F, 0.0F, 0.12217305F));

        // The hand has no rotation of its own, so it follows the forearm exactly. Its plate ends
        // at y=1.87, just past the fingers' pivots at y=1.7.
        PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(217, 1).addBox(-1.02F, -0.17F, -0.51F, 2.04F, 2.04F, 1.02F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.1F, 7.0F, -0.3F, 0.0F, 0.0F, 0.0F));

        // Four fingers sit 0.5525 units apart (x=-0.82875, -0.27625, 0.27625, 0.82875). Across the
        // hand, their X rotation steps by 5° from -8° to -23° (-0.1396, -0.2269, -0.3142, -0.4014
        // rad), and their Z rotation goes 9°, 3°, -3°, -9°, fanning them out.
        PartDefinition bone_finger_right_0 = bone_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create().texOffs(226, 1).addBox(-0.20405F, -0.085F, -0.255F, 0.408F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.82875F, 1.7F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));
        // The talon pivots at y=1.7, near the finger's tip (the finger box spans y -0.085 to
        // 1.785). Its box runs from y=-1.0885 to 0, so the Z rotation of π turns it to continue
        // along the finger. The X rotation of 0.6747 rad (about 38.7°) then bends it off that
        // line.
        bone_finger_right_0.addOrReplaceChild("talon_right_0", CubeListBuilder.create().texOffs(230, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_right_1 = bone_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create().texOffs(234, 1).addBox(-0.20395F, -0.085F, -0.255F, 0.4079F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.27625F, 1.7F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));
        bone_finger_right_1.addOrReplaceChild("talon_right_1", CubeListBuilder.create().texOffs(238, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_right_2 = bone_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create().texOffs(242, 1).addBox(-0.20395F, -0.085F, -0.255F, 0.4079F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.27625F, 1.7F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));
        bone_finger_right_2.addOrReplaceChild("talon_right_2", CubeListBuilder.create().texOffs(246, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_right_3 = bone_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create().texOffs(250, 1).addBox(-0.20395F, -0.085F, -0.255F, 0.408F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.82875F, 1.7F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));
        bone_finger_right_3.addOrReplaceChild("talon_right_3", CubeListBuilder.create().texOffs(254, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        // The thumb pivots at the hand's outer side, x=-0.935, y=0.425. Its spike, y -1.7295 to 0,
        // is turned by -2.678 rad (about -153.4°), so it points about 27° away from the +Y
        // direction the fingers start from.
        bone_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(258, 1).addBox(-0.255F, -1.7295F, -0.255F, 0.51F, 1.7295F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.935F, 0.425F, 0.0F, 0.14798146F, 0.0F, -2.6779451F));

        // The left ribs copy the right ones with the X offset and Z rotation negated, so each pair
        // is symmetric about x=0. A change to one side alone breaks that symmetry.
        bone_body.addOrReplaceChild("rib_left_0", CubeListBuilder.create().texOffs(263, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, -3.5F, -3.2F, -0.20865114F, 0.0F, 1.6313283F));
        bone_body.addOrReplaceChild("rib_left_1", CubeListBuilder.create().texOffs(268, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, -5.1F, -3.2F, -0.20865114F, 0.0F, 1.6313283F));
        bone_body.addOrReplaceChild("rib_left_2", CubeListBuilder.create().texOffs(273, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, -6.7F, -3.2F, -0.20865114F, 0.0F, 1.6313283F));
        bone_body.addOrReplaceChild("rib_left_3", CubeListBuilder.create().texOffs(278, 1).addBox(-0.325F, -3.3793F, -0.325F, 0.65F, 3.3793F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, -8.3F, -3.2F, -0.20865114F, 0.0F, 1.6313283F));

        // Offset and Z rotation flip sign from leg_right. Texture columns continue from u=283, so
        // the left side uses its own area of the texture rather than sharing the right side's.
        PartDefinition bone_leg_left = bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create().texOffs(283, 1).addBox(-1.35F, 0.15F, -1.4F, 3.1F, 6.5F, 3.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.2F, 1.0F, 0.0F, 0.2617994F, 0.0F, -0.08726646F));

        // The pivot x of 0.2 mirrors the right shin's -0.2; the shin and foot cubes are identical
        // to the right ones.
        PartDefinition bone_shin_left = bone_leg_left.addOrReplaceChild("shin_left", CubeListBuilder.create().texOffs(299, 1).addBox(-1.05F, -0.15F, -1.8F, 2.1F, 5.5F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(310, 1).addBox(-1.6F, 4.8F, -5.2F, 3.2F, 2.0F, 5.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.2F, 6.7F, 0.4F, -0.41887903F, 0.0F, 0.0F));

        bone_shin_left.addOrReplaceChild("toe_left_0", CubeListBuilder.create().texOffs(330, 1).addBox(-0.3F, -1.8138F, -0.3F, 0.6F, 1.8138F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 5.7F, -4.1F, 0.97370905F, 0.0F, -2.9441972F));
        bone_shin_left.addOrReplaceChild("toe_left_1", CubeListBuilder.create().texOffs(335, 1).addBox(-0.3F, -1.8028F, -0.3F, 0.6F, 1.8028F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 5.7F, -4.1F, 0.98279375F, 0.0F, 3.1415927F));
        bone_shin_left.addOrReplaceChild("toe_left_2", CubeListBuilder.create().texOffs(340, 1).addBox(-0.3F, -1.8138F, -0.3F, 0.6F, 1.8138F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 5.7F, -4.1F, 0.97370905F, 0.0F, 2.9441972F));

        // The X offset and Z rotation are negated from arm_right. The second cube, x -0.2 to 2.0,
        // mirrors the right arm's -2.0 to 0.2.
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(345, 1).addBox(-1.55F, -0.95F, -2.1F, 3.7F, 4.5F, 4.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(363, 1).addBox(-0.2F, 2.0F, -1.6F, 2.2F, 5.0F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.5F, -8.0F, 0.0F, 0.15707964F, 0.0F, -0.19198622F));

        // The box spans x -0.85 to 1.05, the mirror of -1.05 to 0.85, and the roll is negated.
        PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(375, 1).addBox(-0.85F, 0.0F, -1.4F, 1.9F, 7.0F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(386, 1).addBox(-1.15F, 6.05F, -1.7F, 2.5F, 0.9F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 7.0F, -0.5F, 0.34906584F, 0.0F, -0.12217305F));

        // The pivot x of 0.1 mirrors the right hand's -0.1.
        PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(399, 1).addBox(-1.02F, -0.17F, -0.51F, 2.04F, 2.04F, 1.02F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.1F, 7.0F, -0.3F, 0.0F, 0.0F, 0.0F));

        PartDefinition bone_finger_left_0 = bone_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create().texOffs(408, 1).addBox(-0.20405F, -0.085F, -0.255F, 0.408F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.82875F, 1.7F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));
        bone_finger_left_0.addOrReplaceChild("talon_left_0", CubeListBuilder.create().texOffs(412, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_left_1 = bone_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create().texOffs(416, 1).addBox(-0.20395F, -0.085F, -0.255F, 0.4079F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.27625F, 1.7F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));
        bone_finger_left_1.addOrReplaceChild("talon_left_1", CubeListBuilder.create().texOffs(420, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_left_2 = bone_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create().texOffs(424, 1).addBox(-0.20395F, -0.085F, -0.255F, 0.4079F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.27625F, 1.7F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));
        bone_finger_left_2.addOrReplaceChild("talon_left_2", CubeListBuilder.create().texOffs(428, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_left_3 = bone_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create().texOffs(432, 1).addBox(-0.20395F, -0.085F, -0.255F, 0.408F, 1.87F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.82875F, 1.7F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));
        bone_finger_left_3.addOrReplaceChild("talon_left_3", CubeListBuilder.create().texOffs(436, 1).addBox(-0.14875F, -1.0885F, -0.1487F, 0.2975F, 1.0885F, 0.2975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.7F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        // This mirrors thumb_right: the pivot is at x=0.935 and the Z rotation is +2.678 rad.
        bone_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(440, 1).addBox(-0.255F, -1.7295F, -0.255F, 0.51F, 1.7295F, 0.51F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.935F, 0.425F, 0.0F, 0.14798146F, 0.0F, 2.6779451F));

        // The head pivots at y=-10, one unit below the body box's top (y=-11), and at z=-2.1 on
        // the body's front face. It is pitched 15° and rolled 0.1222 rad (7°). Its main box spans
        // y -5.9 to -0.1, so it sits above the pivot. The other cubes lie at or beyond the box's
        // front face (z=-3.7), except two side blocks at x ±2.8 to ±3.6. The last five are set 0.9
        // apart, from x=-2.0 to 1.6, with texture offsets stepping by 4.
        PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(445, 1).addBox(-3.0F, -5.9F, -3.7F, 6.0F, 5.8F, 5.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(471, 1).addBox(-3.2F, -5.0F, -4.15F, 6.4F, 1.2F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(488, 1).addBox(-2.15F, -2.2F, -3.9F, 4.3F, 2.4F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(501, 1).addBox(-0.5F, -3.5F, -4.5F, 1.0F, 1.6F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(1, 20).addBox(-2.4F, -3.75F, -4.3F, 1.4F, 0.7F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(7, 20).addBox(-3.6F, -4.25F, -1.25F, 0.8F, 2.5F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(14, 20).addBox(1.0F, -3.75F, -4.3F, 1.4F, 0.7F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(20, 20).addBox(2.8F, -4.25F, -1.25F, 0.8F, 2.5F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(45, 20).addBox(-2.0F, -1.85F, -4.25F, 0.4F, 1.3F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(49, 20).addBox(-1.1F, -1.85F, -4.25F, 0.4F, 1.3F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(53, 20).addBox(-0.2F, -1.85F, -4.25F, 0.4F, 1.3F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(57, 20).addBox(0.7F, -1.85F, -4.25F, 0.4F, 1.3F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(61, 20).addBox(1.6F, -1.85F, -4.25F, 0.4F, 1.3F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -10.0F, -2.1F, 0.2617994F, 0.0F, 0.12217305F));

        // The jaw is a separate child pivoting at z=-1.4, y=-0.5, and is pitched 10°. Its box
        // spans y -0.35 to 0.75 in head space, around the main head box's bottom edge at y=-0.1.
        // Rotating this part alone moves only the jaw cube.
        bone_head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(27, 20).addBox(-2.4F, 0.15F, -2.8F, 4.8F, 1.1F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -0.5F, -1.4F, 0.17453294F, 0.0F, 0.0F));

        // This is a flat 1.7x2.1x0.4 plate spanning z -4.0 to -3.6, just in front of the ribs'
        // pivots at z=-3.2. It has no rotation of its own, so it keeps the body's -12° tilt.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(113, 20).addBox(-0.85F, -1.05F, -0.4F, 1.7F, 2.1F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -5.0F, -3.6F, 0.0F, 0.0F, 0.0F));

        // Texture offsets above are pixel positions within a texture of this size, so the texture
        // image must follow the same layout.
        return LayerDefinition.create(mesh, 1024, 1024);
    }
}
