/*
 * Builds, in one static call, the layer definition for a jointed model with wings, horns and a
 * segmented tail, as a tree of named parts whose offsets and rotations are relative to each
 * parent. Control runs top-down: an empty "root" pivot, a "body" part under it, and every other
 * part hung from body or from one of its descendants, so posing a parent at runtime carries its
 * whole subtree. Apart from the two tail spade pieces, each right-named part is the x-mirror of
 * its left-named twin: x offsets and box spans flip sign and z and y rotations are negated, while
 * x rotations stay equal. No state is kept between calls.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

// Bone tree and cubes of the succubus model; every cube samples the 1024x1024 texture at half UV scale.
public final class SuccubusGeometry {

    /**
     * The empty private constructor leaves createLayer as the only entry point; no instance can be
     * created from outside the class.
     */
    private SuccubusGeometry() {
    }

    /**
     * Returns a new LayerDefinition on every call; nothing is cached, so two calls yield two
     * independent meshes. Part names are the keys a baked ModelPart is later found by, so renaming
     * a part here breaks any getChild lookup of the old name, and getChild throws when a name is
     * absent. addOrReplaceChild also overwrites a same-named sibling, so each name must stay
     * unique under its parent.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Offsets and box sizes below are in model pixels; ModelPart divides offsets by 16 when
        // rendering, so 16 units make one block. Rotations are radians, composed Z, then Y, then X
        // about the part's pivot, so a vertex is turned about X first.
        PartDefinition root = mesh.getRoot();

        // Holds no cubes and only sets a pivot at y=24; with body's -15 the body pivot lands at
        // y=9. Down is +y, so the legs end at 9 + 0.6 + 6.0 + 7.15 + 1.2 = 23.95, the bottom of
        // the lowest shin box, just above this pivot.
        PartDefinition bone_root = root.addOrReplaceChild("root",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Six stacked cubes span y -10.65 to 1.7 around the body pivot, and every torso-mounted
        // part is a child, so turning body moves them all. Along a texture row each offset is the
        // previous one plus ceil(2 × (width + depth)) plus 2: the first cube, 5.9 wide and 3.8
        // deep, needs 19.4, rounded up to 20, and 1 + 20 + 2 = 23 is the next offset.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body",
                CubeListBuilder.create()
                .texOffs(1, 1).addBox(-2.95F, -2.7F, -1.9F, 5.9F, 4.4F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(23, 1).addBox(-2.2F, -6.25F, -1.6F, 4.4F, 4.5F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(41, 1).addBox(-3.4F, -9.6F, -2.0F, 6.8F, 4.2F, 4.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(65, 1).addBox(-2.75F, -9.2F, -2.45F, 5.5F, 3.8F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(80, 1).addBox(-2.1F, -10.65F, -1.75F, 4.2F, 1.3F, 3.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(98, 1).addBox(-3.05F, -2.4F, -2.0F, 6.1F, 0.8F, 4.0F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, -15.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Its box covers z -2.9 to -2.5 in body space, just beyond the -2.45 face of the thin
        // fourth body cube, so it sits outside the torso rather than inside it; as its own part it
        // can be hidden or posed apart from the body.
        bone_body.addOrReplaceChild("focus",
                CubeListBuilder.create()
                .texOffs(121, 1).addBox(-0.6F, -1.6F, -0.3F, 1.2F, 1.8F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, -7.0F, -2.6F, 0.0F, 0.0F, 0.0F));

        // Thin rods are built as a box running from the pivot along -y for its full length, then
        // aimed by rotation. Trace: the tip (0,-6.1685,0) becomes about (0,-6.161,-0.300) under x
        // 0.0487, then about (-1.40,-6.00,-0.30) under z -0.2292, so the seam runs from
        // (-1.5,-3,-1.9) to about (-2.9,-9.0,-2.2) in body space.
        bone_body.addOrReplaceChild("gold_seam_right",
                CubeListBuilder.create()
                .texOffs(127, 1).addBox(-0.125F, -6.1685F, -0.125F, 0.25F, 6.1685F, 0.25F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-1.5F, -3.0F, -1.9F, 0.04865363F, 0.0F, -0.22923192F));

        // The panel box hangs from y 0.1 to 9.9 below its pivot, and the positive z rotation of
        // 0.122 rad (7°) swings its lower end toward -x. The second box is a narrow strip near the
        // panel's -x edge whose front face sits 0.2 further toward -z, so it stands out of the
        // panel face.
        bone_body.addOrReplaceChild("coat_right",
                CubeListBuilder.create()
                .texOffs(130, 1).addBox(-1.45F, 0.1F, 0.0F, 2.3F, 9.8F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(139, 1).addBox(-1.325F, 0.15F, -0.2F, 0.25F, 9.7F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-2.4F, -2.0F, 1.0F, 0.0F, 0.0F, 0.12217305F));

        // The thigh box fills y 0.1 to 5.9 below a pivot at x -1.55; the shin is a child, so
        // rotating the leg swings the shin and foot with it.
        PartDefinition bone_leg_right = bone_body.addOrReplaceChild("leg_right",
                CubeListBuilder.create()
                .texOffs(144, 1).addBox(-1.1F, 0.1F, -1.4F, 2.2F, 5.8F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-1.55F, 0.6F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The shin pivots 6.0 below the leg's, leaving a 0.2 gap between the thigh box bottom at
        // 5.9 and this first box's top at 6.1. Every box here is centred on x=0, which is why the
        // left shin can reuse them unchanged.
        bone_leg_right.addOrReplaceChild("shin_right",
                CubeListBuilder.create()
                .texOffs(156, 1).addBox(-1.1F, 0.1F, -1.4F, 2.2F, 6.6F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(168, 1).addBox(-0.8F, 0.45F, -1.6F, 1.6F, 0.7F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(174, 1).addBox(-1.15F, 6.0F, -3.2F, 2.3F, 1.8F, 4.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(190, 1).addBox(-0.55F, 7.15F, 0.15F, 1.1F, 1.2F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Pivots at x -3.8, y -9 in body space with a 6° (0.1047 rad) z tilt that moves the
        // hanging end toward -x. The first box surrounds the pivot (y -0.95 to 0.95) and the
        // second runs below it from 0.45 to 4.75.
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right",
                CubeListBuilder.create()
                .texOffs(197, 1).addBox(-1.55F, -0.95F, -1.65F, 2.7F, 1.9F, 3.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(211, 1).addBox(-1.25F, 0.45F, -1.05F, 1.9F, 4.3F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-3.8F, -9.0F, 0.0F, 0.0F, 0.0F, 0.10471976F));

        // The pivot sits 4.9 below the arm's, 0.15 past the arm box's end at 4.75; the 6° x
        // rotation bends the arm at this joint, and hand and fingers follow because they are
        // descendants.
        PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right",
                CubeListBuilder.create()
                .texOffs(221, 1).addBox(-0.9F, 0.05F, -1.0F, 1.8F, 4.5F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-0.3F, 4.9F, 0.0F, 0.10471976F, 0.0F, 0.0F));

        // The forearm box ends at 4.55 and this pivot is at 4.3, so the hand box, starting at
        // -0.116, spans 4.184 to 5.676 in forearm space and overlaps the forearm by about 0.37.
        PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right",
                CubeListBuilder.create()
                .texOffs(231, 1).addBox(-0.696F, -0.116F, -0.348F, 1.392F, 1.392F, 0.696F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 4.3F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Four identical finger boxes fan out from pivots at x -0.5655, -0.1885, 0.1885 and
        // 0.5655, evenly 0.377 apart. Their z tilt steps 9°, 3°, -3°, -9° and their x curl steps
        // -8°, -13°, -18°, -23°. The pivots' y of 1.16 lies inside the palm box, which ends at
        // 1.276.
        bone_hand_right.addOrReplaceChild("finger_right_0",
                CubeListBuilder.create()
                .texOffs(238, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-0.5655F, 1.16F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));

        bone_hand_right.addOrReplaceChild("finger_right_1",
                CubeListBuilder.create()
                .texOffs(242, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-0.1885F, 1.16F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));

        bone_hand_right.addOrReplaceChild("finger_right_2",
                CubeListBuilder.create()
                .texOffs(246, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.1885F, 1.16F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));

        bone_hand_right.addOrReplaceChild("finger_right_3",
                CubeListBuilder.create()
                .texOffs(250, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.5655F, 1.16F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));

        // A z rotation of -2.678 rad turns the rod past horizontal, so it points down and toward
        // -x. Trace: the tip offset (0,-1.1801,0) becomes (0,-1.167,-0.174) under x, then
        // (-0.522,1.044,-0.174) under z, so from (-0.638,0.29,0) the thumb reaches about
        // (-1.16,1.33,-0.17).
        bone_hand_right.addOrReplaceChild("thumb_right",
                CubeListBuilder.create()
                .texOffs(254, 1).addBox(-0.174F, -1.1801F, -0.174F, 0.348F, 1.1801F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-0.638F, 0.29F, 0.0F, 0.14798146F, 0.0F, -2.6779451F));

        // Six membrane strips, each 2.015 wide and 0.45 thick at z 1.125, step 1.82 further toward
        // -x. Each strip starts 0.675 higher and is 0.36 taller than the one before, so heights
        // run 5.58, 5.94, 6.30, 6.66, 7.02 and 7.38. The whole wing is angled 8° about both y and
        // z.
        PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right",
                CubeListBuilder.create()
                .texOffs(269, 1).addBox(-2.9575F, -2.7F, 1.125F, 2.015F, 5.58F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(276, 1).addBox(-4.7775F, -3.375F, 1.125F, 2.015F, 5.94F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(283, 1).addBox(-6.5975F, -4.05F, 1.125F, 2.015F, 6.3F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(290, 1).addBox(-8.4175F, -4.725F, 1.125F, 2.015F, 6.66F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(297, 1).addBox(-10.2375F, -5.4F, 1.125F, 2.015F, 7.02F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(304, 1).addBox(-12.0575F, -6.075F, 1.125F, 2.015F, 7.38F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-2.4F, -8.5F, 2.0F, 0.0F, 0.13962634F, 0.13962634F));

        // Its length of 8.2623 equals the distance from the wing pivot to (-5.46,-6.12,1.0):
        // √(5.46² + 6.12² + 1²) ≈ 8.262. That point is where the forearm bone, digits and claw
        // pivot, and the rotations aim the tip there. In texture space this bone (258) comes
        // before the membrane strips (269): the thumb at 254 needs ceil(2 × 0.696) = 2, and 254 +
        // 2 + 2 = 258.
        bone_wing_right.addOrReplaceChild("wing_upper_right",
                CubeListBuilder.create()
                .texOffs(258, 1).addBox(-0.45F, -8.2623F, -0.45F, 0.9F, 8.2623F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.12132878F, 0.0F, -0.72846496F));

        // The forearm bone, digits and claw are siblings under wing_right, not children of
        // wing_fore, so they share its pivot but not its rotation. Animating wing_fore alone
        // leaves the digits where they are; only rotating wing_right moves them together.
        bone_wing_right.addOrReplaceChild("wing_fore_right",
                CubeListBuilder.create()
                .texOffs(264, 1).addBox(-0.35F, -7.6823F, -0.35F, 0.7F, 7.6823F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-5.46F, -6.12F, 1.0F, -0.13053948F, 0.0F, -1.428528F));

        // The digits differ only in length and z rotation. With z at 2.973, -2.992, -2.667 and
        // -2.393 rad the rod's y becomes -L·cos(z), which is positive for every one, so all four
        // point below their shared pivot.
        bone_wing_right.addOrReplaceChild("wing_digit_right_0",
                CubeListBuilder.create()
                .texOffs(311, 1).addBox(-0.2F, -9.3116F, -0.2F, 0.4F, 9.3116F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-5.46F, -6.12F, 1.0F, 0.0F, 0.0F, 2.9732661F));

        bone_wing_right.addOrReplaceChild("wing_digit_right_1",
                CubeListBuilder.create()
                .texOffs(315, 1).addBox(-0.2F, -8.7373F, -0.2F, 0.4F, 8.7373F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-5.46F, -6.12F, 1.0F, 0.0F, 0.0F, -2.99225F));

        bone_wing_right.addOrReplaceChild("wing_digit_right_2",
                CubeListBuilder.create()
                .texOffs(319, 1).addBox(-0.2F, -9.1058F, -0.2F, 0.4F, 9.1058F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-5.46F, -6.12F, 1.0F, 0.0F, 0.0F, -2.66714F));

        bone_wing_right.addOrReplaceChild("wing_digit_right_3",
                CubeListBuilder.create()
                .texOffs(323, 1).addBox(-0.2F, -10.3167F, -0.2F, 0.4F, 10.3167F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-5.46F, -6.12F, 1.0F, 0.0F, 0.0F, -2.3932147F));

        // With only -0.409 rad on z and 0.152 on x, the claw's y stays about -0.92 of its length,
        // so unlike the digits it points upward from the shared pivot.
        bone_wing_right.addOrReplaceChild("wing_claw_right",
                CubeListBuilder.create()
                .texOffs(327, 1).addBox(-0.35F, -3.3076F, -0.35F, 0.7F, 3.3076F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-5.46F, -6.12F, 1.0F, 0.15175027F, 0.0F, -0.40890783F));

        // The box is the same as the right seam's, with x and z rotation negated, so this seam
        // ends near (2.9,-9.0,-2.2). The texture continues at 332 after the right claw at 327:
        // ceil(2 × 1.4) = 3, and 327 + 3 + 2 = 332.
        bone_body.addOrReplaceChild("gold_seam_left",
                CubeListBuilder.create()
                .texOffs(332, 1).addBox(-0.125F, -6.1685F, -0.125F, 0.25F, 6.1685F, 0.25F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(1.5F, -3.0F, -1.9F, 0.04865363F, 0.0F, 0.22923192F));

        // The panel spans x -0.85 to 1.45, the mirror of the right panel's -1.45 to 0.85, and its
        // strip moves to x 1.075 to 1.325 to stay at the outer edge.
        bone_body.addOrReplaceChild("coat_left",
                CubeListBuilder.create()
                .texOffs(335, 1).addBox(-0.85F, 0.1F, 0.0F, 2.3F, 9.8F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(344, 1).addBox(1.075F, 0.15F, -0.2F, 0.25F, 9.7F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(2.4F, -2.0F, 1.0F, 0.0F, 0.0F, -0.12217305F));

        // The pivot is at x +1.55; the thigh box is the same as the right leg's because it is
        // centred on x=0.
        PartDefinition bone_leg_left = bone_body.addOrReplaceChild("leg_left",
                CubeListBuilder.create()
                .texOffs(349, 1).addBox(-1.1F, 0.1F, -1.4F, 2.2F, 5.8F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(1.55F, 0.6F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Same boxes as shin_right; only the texture offsets differ.
        bone_leg_left.addOrReplaceChild("shin_left",
                CubeListBuilder.create()
                .texOffs(361, 1).addBox(-1.1F, 0.1F, -1.4F, 2.2F, 6.6F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(373, 1).addBox(-0.8F, 0.45F, -1.6F, 1.6F, 0.7F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(379, 1).addBox(-1.15F, 6.0F, -3.2F, 2.3F, 1.8F, 4.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(395, 1).addBox(-0.55F, 7.15F, 0.15F, 1.1F, 1.2F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Both boxes are the right arm's spans reflected: -1.55 to 1.15 becomes -1.15 to 1.55, and
        // -1.25 to 0.65 becomes -0.65 to 1.25.
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left",
                CubeListBuilder.create()
                .texOffs(402, 1).addBox(-1.15F, -0.95F, -1.65F, 2.7F, 1.9F, 3.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(416, 1).addBox(-0.65F, 0.45F, -1.05F, 1.9F, 4.3F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(3.8F, -9.0F, 0.0F, 0.0F, 0.0F, -0.10471976F));

        // The x offset of +0.3 mirrors the right forearm's -0.3; the x bend stays 6°, since x
        // rotations are not negated.
        PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left",
                CubeListBuilder.create()
                .texOffs(426, 1).addBox(-0.9F, 0.05F, -1.0F, 1.8F, 4.5F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.3F, 4.9F, 0.0F, 0.10471976F, 0.0F, 0.0F));

        PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left",
                CubeListBuilder.create()
                .texOffs(436, 1).addBox(-0.696F, -0.116F, -0.348F, 1.392F, 1.392F, 0.696F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 4.3F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The x offsets are listed in reverse, so finger_left_0 at +0.5655 mirrors finger_right_0
        // at -0.5655. The tilts are negated and the curls stay the same.
        bone_hand_left.addOrReplaceChild("finger_left_0",
                CubeListBuilder.create()
                .texOffs(443, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.5655F, 1.16F, 0.0F, -0.13962634F, 0.0F, -0.15707964F));

        bone_hand_left.addOrReplaceChild("finger_left_1",
                CubeListBuilder.create()
                .texOffs(447, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.1885F, 1.16F, 0.0F, -0.2268928F, 0.0F, -0.05235988F));

        bone_hand_left.addOrReplaceChild("finger_left_2",
                CubeListBuilder.create()
                .texOffs(451, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-0.1885F, 1.16F, 0.0F, -0.31415927F, 0.0F, 0.05235988F));

        bone_hand_left.addOrReplaceChild("finger_left_3",
                CubeListBuilder.create()
                .texOffs(455, 1).addBox(-0.1392F, -0.058F, -0.174F, 0.2784F, 1.276F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-0.5655F, 1.16F, 0.0F, -0.40142572F, 0.0F, 0.15707964F));

        // With z at +2.678 the trace is the right thumb's reflected, ending near (1.16,1.33,-0.17)
        // in hand space.
        bone_hand_left.addOrReplaceChild("thumb_left",
                CubeListBuilder.create()
                .texOffs(459, 1).addBox(-0.174F, -1.1801F, -0.174F, 0.348F, 1.1801F, 0.348F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.638F, 0.29F, 0.0F, 0.14798146F, 0.0F, 2.6779451F));

        // The sixth strip starts a new texture row at (1,14). The next free offset on row one
        // would be 509, and the strip needs ceil(2 × 2.465) = 5, which runs past the 512-unit row
        // (1024 × 0.5). Row two's v of 14 is 1 + 11 + 2, where 11 is the tallest row-one
        // footprint, from wing_digit_right_3's 0.4 + 10.3167.
        PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left",
                CubeListBuilder.create()
                .texOffs(474, 1).addBox(0.9425F, -2.7F, 1.125F, 2.015F, 5.58F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(481, 1).addBox(2.7625F, -3.375F, 1.125F, 2.015F, 5.94F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(488, 1).addBox(4.5825F, -4.05F, 1.125F, 2.015F, 6.3F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(495, 1).addBox(6.4025F, -4.725F, 1.125F, 2.015F, 6.66F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(502, 1).addBox(8.2225F, -5.4F, 1.125F, 2.015F, 7.02F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(1, 14).addBox(10.0425F, -6.075F, 1.125F, 2.015F, 7.38F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(2.4F, -8.5F, 2.0F, 0.0F, -0.13962634F, -0.13962634F));

        // The z rotation is +0.728 here, so the tip lands on (5.46,-6.12,1.0), the pivot shared by
        // the left forearm bone, digits and claw.
        bone_wing_left.addOrReplaceChild("wing_upper_left",
                CubeListBuilder.create()
                .texOffs(463, 1).addBox(-0.45F, -8.2623F, -0.45F, 0.9F, 8.2623F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.12132878F, 0.0F, 0.72846496F));

        bone_wing_left.addOrReplaceChild("wing_fore_left",
                CubeListBuilder.create()
                .texOffs(469, 1).addBox(-0.35F, -7.6823F, -0.35F, 0.7F, 7.6823F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(5.46F, -6.12F, 1.0F, -0.13053948F, 0.0F, 1.428528F));

        // This digit sits on texture row two, following the strip at (1,14): 1 + ceil(2 × 2.465) +
        // 2 = 8.
        bone_wing_left.addOrReplaceChild("wing_digit_left_0",
                CubeListBuilder.create()
                .texOffs(8, 14).addBox(-0.2F, -9.3116F, -0.2F, 0.4F, 9.3116F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(5.46F, -6.12F, 1.0F, 0.0F, 0.0F, -2.9732661F));

        bone_wing_left.addOrReplaceChild("wing_digit_left_1",
                CubeListBuilder.create()
                .texOffs(12, 14).addBox(-0.2F, -8.7373F, -0.2F, 0.4F, 8.7373F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(5.46F, -6.12F, 1.0F, 0.0F, 0.0F, 2.99225F));

        bone_wing_left.addOrReplaceChild("wing_digit_left_2",
                CubeListBuilder.create()
                .texOffs(16, 14).addBox(-0.2F, -9.1058F, -0.2F, 0.4F, 9.1058F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(5.46F, -6.12F, 1.0F, 0.0F, 0.0F, 2.66714F));

        bone_wing_left.addOrReplaceChild("wing_digit_left_3",
                CubeListBuilder.create()
                .texOffs(20, 14).addBox(-0.2F, -10.3167F, -0.2F, 0.4F, 10.3167F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(5.46F, -6.12F, 1.0F, 0.0F, 0.0F, 2.3932147F));

        bone_wing_left.addOrReplaceChild("wing_claw_left",
                CubeListBuilder.create()
                .texOffs(24, 14).addBox(-0.35F, -3.3076F, -0.35F, 0.7F, 3.3076F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(5.46F, -6.12F, 1.0F, 0.15175027F, 0.0F, 0.40890783F));

        // The head pivots at body y -11 and carries seventeen boxes as one part, so every face
        // detail turns only with the head. The paired detail boxes mirror about x=0, for example
        // -1.95 to -0.55 and 0.55 to 1.95. Their texture offsets jump from 154 to 178 because the
        // ear, horn and hair parts take 149 and 159 to 170 in between.
        PartDefinition bone_head = bone_body.addOrReplaceChild("head",
                CubeListBuilder.create()
                .texOffs(29, 14).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(39, 14).addBox(-2.4F, -5.7F, -2.5F, 4.8F, 5.4F, 4.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(60, 14).addBox(-1.85F, -1.4F, -2.4F, 3.7F, 1.4F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(77, 14).addBox(-2.75F, -6.5F, -2.3F, 5.5F, 1.8F, 5.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(100, 14).addBox(-2.8F, -6.1F, 1.8F, 5.6F, 7.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(115, 14).addBox(-2.7F, -5.75F, -2.9F, 2.6F, 2.3F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(124, 14).addBox(0.25F, -5.7F, -2.9F, 2.3F, 1.4F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(133, 14).addBox(-1.95F, -3.325F, -2.725F, 1.4F, 0.65F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(139, 14).addBox(-1.475F, -3.325F, -2.87F, 0.55F, 0.65F, 0.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(143, 14).addBox(-2.0F, -3.775F, -2.8F, 1.5F, 0.25F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(154, 14).addBox(-3.125F, -2.2F, -0.175F, 0.55F, 1.2F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(178, 14).addBox(0.55F, -3.325F, -2.725F, 1.4F, 0.65F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(184, 14).addBox(0.925F, -3.325F, -2.87F, 0.55F, 0.65F, 0.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(188, 14).addBox(0.5F, -3.775F, -2.8F, 1.5F, 0.25F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(199, 14).addBox(2.575F, -2.2F, -0.175F, 0.55F, 1.2F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(223, 14).addBox(-0.25F, -2.75F, -3.0F, 0.5F, 0.9F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(228, 14).addBox(-0.5F, -1.45F, -2.7F, 1.0F, 0.3F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, -11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // A short rod, tilted -0.938 rad on z and -0.312 on x, sticks out from its pivot at
        // (-2.3,-2.6,0.2).
        bone_head.addOrReplaceChild("ear_right",
                CubeListBuilder.create()
                .texOffs(149, 14).addBox(-0.3F, -1.9545F, -0.3F, 0.6F, 1.9545F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-2.3F, -2.6F, 0.2F, -0.31202522F, 0.0F, -0.93804747F));

        // Its length of 2.7946 equals the distance to the horn tip's pivot: √(1.3² + 2.4² + 0.6²)
        // = √7.81 ≈ 2.795. The rotations aim it there, yet the tip is a sibling, so posing this
        // part does not carry the tip.
        bone_head.addOrReplaceChild("horn_base_right",
                CubeListBuilder.create()
                .texOffs(159, 14).addBox(-0.475F, -2.7946F, -0.475F, 0.95F, 2.7946F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-1.9F, -6.1F, 0.7F, -0.21638146F, 0.0F, -0.49642274F));

        // The tip starts where the base ends, at (-3.2,-8.5,1.3), and turns by its own x rotation
        // of 0.674 and z rotation of 0.829 rad.
        bone_head.addOrReplaceChild("horn_tip_right",
                CubeListBuilder.create()
                .texOffs(165, 14).addBox(-0.275F, -2.0833F, -0.275F, 0.55F, 2.0833F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-3.2F, -8.5F, 1.3F, 0.6738767F, 0.0F, 0.8288491F));

        // It hangs 8.8 downward from (-2.4,-4,1) with a 4° z tilt; its box spans x -0.8 to 0.4,
        // and hair_left mirrors this as -0.4 to 0.8.
        bone_head.addOrReplaceChild("hair_right",
                CubeListBuilder.create()
                .texOffs(170, 14).addBox(-0.8F, 0.0F, -0.2F, 1.2F, 8.8F, 1.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(-2.4F, -4.0F, 1.0F, 0.0F, 0.0F, 0.06981317F));

        bone_head.addOrReplaceChild("ear_left",
                CubeListBuilder.create()
                .texOffs(194, 14).addBox(-0.3F, -1.9545F, -0.3F, 0.6F, 1.9545F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(2.3F, -2.6F, 0.2F, -0.31202522F, 0.0F, 0.93804747F));

        // Mirrors the right horn base; its 2.7946 length reaches the left tip's pivot at
        // (3.2,-8.5,1.3).
        bone_head.addOrReplaceChild("horn_base_left",
                CubeListBuilder.create()
                .texOffs(204, 14).addBox(-0.475F, -2.7946F, -0.475F, 0.95F, 2.7946F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(1.9F, -6.1F, 0.7F, -0.21638146F, 0.0F, 0.49642274F));

        bone_head.addOrReplaceChild("horn_tip_left",
                CubeListBuilder.create()
                .texOffs(210, 14).addBox(-0.275F, -2.0833F, -0.275F, 0.55F, 2.0833F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(3.2F, -8.5F, 1.3F, 0.6738767F, 0.0F, -0.8288491F));

        bone_head.addOrReplaceChild("hair_left",
                CubeListBuilder.create()
                .texOffs(215, 14).addBox(-0.4F, 0.0F, -0.2F, 1.2F, 8.8F, 1.4F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(2.4F, -4.0F, 1.0F, 0.0F, 0.0F, -0.06981317F));

        // An empty pivot at (0,-1,2) in body space. Its links are siblings with explicit offsets,
        // not a chain, so each offset is that link's start point in tail space, and rotating one
        // link does not move the next.
        PartDefinition bone_tail = bone_body.addOrReplaceChild("tail",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, -1.0F, 2.0F, 0.0F, 0.0F, 0.0F));

        // Length 5 aimed at link_1's start. Under x -0.9273 (cos 0.6, sin -0.8) the tip (0,-5,0)
        // becomes (0,-3,4), and the z turn of π flips it to (0,3,4), exactly link_1's offset.
        bone_tail.addOrReplaceChild("tail_link_0",
                CubeListBuilder.create()
                .texOffs(233, 14).addBox(-0.35F, -5.0F, -0.35F, 0.7F, 5.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.9272952F, 0.0F, 3.1415927F));

        // Runs from (0,3,4) to (2,6,8), the difference (2,3,4) giving √29 ≈ 5.3852, the box
        // length; the rotations map (0,-L,0) to about (0.371,0.557,0.743)·L, the same direction.
        bone_tail.addOrReplaceChild("tail_link_1",
                CubeListBuilder.create()
                .texOffs(238, 14).addBox(-0.35F, -5.3852F, -0.35F, 0.7F, 5.3852F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 3.0F, 4.0F, -0.837215F, 0.0F, 2.55359F));

        // From (2,6,8) to (6,5,10): difference (4,-1,2), length √21 ≈ 4.5826.
        bone_tail.addOrReplaceChild("tail_link_2",
                CubeListBuilder.create()
                .texOffs(243, 14).addBox(-0.35F, -4.5826F, -0.35F, 0.7F, 4.5826F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(2.0F, 6.0F, 8.0F, -0.45163345F, 0.0F, 1.3258177F));

        // From (6,5,10) to (8,1,9): difference (2,-4,-1), again √21, ending at the spade pieces'
        // shared pivot.
        bone_tail.addOrReplaceChild("tail_link_3",
                CubeListBuilder.create()
                .texOffs(248, 14).addBox(-0.35F, -4.5826F, -0.35F, 0.7F, 4.5826F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(6.0F, 5.0F, 10.0F, 0.21998797F, 0.0F, 0.4636476F));

        // Both spade halves start at link_3's end (8,1,9) with equal and opposite z rotations of
        // ±0.4475 rad, so they splay symmetrically about the vertical tip.
        bone_tail.addOrReplaceChild("tail_spade_left",
                CubeListBuilder.create()
                .texOffs(253, 14).addBox(-0.55F, -2.7731F, -0.55F, 1.1F, 2.7731F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(8.0F, 1.0F, 9.0F, 0.0F, 0.0F, -0.44752F));

        bone_tail.addOrReplaceChild("tail_spade_right",
                CubeListBuilder.create()
                .texOffs(260, 14).addBox(-0.55F, -2.7731F, -0.55F, 1.1F, 2.7731F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(8.0F, 1.0F, 9.0F, 0.0F, 0.0F, 0.44752F));

        // Unrotated, so it rises straight from 2 units above the spade pivot, covering y -3 to -1
        // in tail space.
        bone_tail.addOrReplaceChild("tail_spade_tip",
                CubeListBuilder.create()
                .texOffs(267, 14).addBox(-0.4F, -2.0F, -0.4F, 0.8F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F),
                PartPose.offsetAndRotation(8.0F, -1.0F, 9.0F, 0.0F, 0.0F, 0.0F));

        // The 1024 × 1024 size is multiplied by each cube's 0.5 factors, so UVs are normalised
        // against 512 and one texOffs unit spans two pixels of the image. Changing either the size
        // here or the per-cube factors shifts every UV.
        return LayerDefinition.create(mesh, 1024, 1024);
    }
}
