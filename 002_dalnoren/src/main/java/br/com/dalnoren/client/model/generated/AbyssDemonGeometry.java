/*
 * Builds the mesh for a model with wings, horns and a tail as a tree of named parts. The game
 * bakes that tree into renderable model parts. A single static method starts from a root part that
 * holds no boxes and places a body under it. Legs, arms with hands and talons, wings, a head with
 * horns, and a tail hang from the body. Each child is placed by an offset and Euler rotation
 * relative to its parent, so moving or turning a parent carries its whole subtree. Right and left
 * parts mirror each other: x offsets, Z angles and, for the wings, Y angles change sign between
 * sides.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Has no state or instances; createLayer is its only entry point.
 */
public final class AbyssDemonGeometry {

    /**
     * Builds and returns a fresh LayerDefinition on each call. Parts are added top-down because
     * each addOrReplaceChild call needs the parent PartDefinition it was given. Adding a second
     * child with an existing name under the same parent replaces the first, so names must stay
     * unique per parent, and any lookup by name needs these exact strings. Offsets are in model
     * units with Y growing downward, so negative Y means up. Rotations are in radians.
     */
    public static LayerDefinition createLayer() {
        // The mesh owns the whole part tree, and its root is the parent of the part named "root".
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();


        // Holds no boxes and exists only as a pivot. Placing it at y 24 and the body at -20 under
        // it puts the body pivot at 24 - 20 = 4 in model space, and moving or turning it moves the
        // entire model.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0f, 24.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // Every addBox in this file passes CubeDeformation.NONE, so boxes are not inflated,
        // followed by 0.5 as the U and V texture scale. The first box spans x -3.5..3.5 and y
        // -5..3, and the two wider boxes sit above it. texOffs sets each box's corner on the
        // sheet: the first box, 7 wide and 6 deep, unwraps to 2 × (7 + 6) = 26 across, so the next
        // one starts clear of it at u 29. The last four are plates 1.7 tall at z -4.1, just
        // outside the chest box's -4 face, stacked 2.2 apart and widening by 0.5 per step from 5
        // to 6.5.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(1, 1).addBox(-3.5f, -5.0f, -3.0f, 7.0f, 8.0f, 6.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(29, 1).addBox(-6.5f, -14.5f, -4.0f, 13.0f, 11.0f, 8.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(73, 1).addBox(-7.5f, -15.5f, -1.5f, 15.0f, 7.0f, 7.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(119, 1).addBox(-2.5f, -0.85f, -4.1f, 5.0f, 1.7f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(133, 1).addBox(-2.75f, -3.05f, -4.1f, 5.5f, 1.7f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(148, 1).addBox(-3.0f, -5.25f, -4.1f, 6.0f, 1.7f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(164, 1).addBox(-3.25f, -7.45f, -4.1f, 6.5f, 1.7f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, -20.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // Flat box centred on its pivot, 9 above the body pivot and at z -4.4, so it spans z
        // -4.9..-4.1 in front of the chest box.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create()
            .texOffs(181, 1).addBox(-1.1f, -2.4f, -0.5f, 2.2f, 4.8f, 0.8f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, -9.0f, -4.4f, 0.0f, 0.0f, 0.0f));

        // Thin rod built upward from its pivot (y -6.4257..0), so the Z angle tilts it about its
        // lower end; heart_frame_left keeps the size and negates the x offset and angle.
        bone_body.addOrReplaceChild("heart_frame_right", CubeListBuilder.create()
            .texOffs(190, 1).addBox(-0.5f, -6.4257f, -0.5f, 1.0f, 6.4257f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-1.8f, -6.0f, -4.5f, 0.0f, 0.0f, -0.36605653f));

        // Box is off-centre at x -2.6..2.0 so that leg_left, at -2.0..2.6, mirrors it about x 0.
        // The pivot sits 1 below the body pivot, tilted 7 degrees on X and 5 on Z; the left leg
        // negates the x offset and the Z angle only.
        PartDefinition bone_leg_right = bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create()
            .texOffs(196, 1).addBox(-2.6f, -0.55f, -1.7f, 4.6f, 7.5f, 5.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-3.0f, 1.0f, 0.0f, 0.12217305f, 0.0f, 0.08726646f));

        // Hangs at y 7 of the leg and bends back -0.2967 rad on X, on top of the leg's own tilt.
        // The second box starts at y 8.7, inside the first box's end at 9, so they overlap by 0.3;
        // the third is a narrow plate at z -4.8..-4.4 on that box's front. shin_left repeats every
        // value except x 0.3.
        bone_leg_right.addOrReplaceChild("shin_right", CubeListBuilder.create()
            .texOffs(218, 1).addBox(-1.65f, 0.0f, -1.85f, 3.3f, 9.0f, 3.7f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(234, 1).addBox(-2.3f, 8.7f, -4.6f, 4.6f, 3.0f, 5.8f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(257, 1).addBox(-0.25f, 9.05f, -4.8f, 0.5f, 2.5f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-0.3f, 7.0f, 1.0f, -0.29670596f, 0.0f, 0.0f));

        // Shoulder pivot is 7 toward negative X and 12 up, rolled 10 degrees on Z. The second box
        // runs y 2.2..8.2 and the forearm attaches at y 8.5, just past its end.
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create()
            .texOffs(261, 1).addBox(-3.7f, -1.45f, -3.0f, 5.8f, 5.5f, 6.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(287, 1).addBox(-3.4f, 2.2f, -2.2f, 4.2f, 6.0f, 4.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-7.0f, -12.0f, 0.0f, 0.0f, 0.0f, 0.17453294f));

        // Three spikes share y -1.4 and step along X at 0.3, -1.3 and -2.9. Each is built upward
        // from its pivot, grows shorter (4.046, 3.7443, 3.5903) and leans further out on Z (-0.18,
        // -0.38, -0.60 rad).
        bone_arm_right.addOrReplaceChild("spike_right_0", CubeListBuilder.create()
            .texOffs(307, 1).addBox(-0.55f, -4.046f, -0.55f, 1.1f, 4.046f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.3f, -1.4f, 0.0f, -0.30112028f, 0.0f, -0.1821683f));

        // Same 1.1 cross-section as the other spikes, with a larger lean on both X and Z.
        bone_arm_right.addOrReplaceChild("spike_right_1", CubeListBuilder.create()
            .texOffs(314, 1).addBox(-0.55f, -3.7443f, -0.55f, 1.1f, 3.7443f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-1.3f, -1.4f, 0.0f, -0.32624108f, 0.0f, -0.3752708f));

        // Outermost and shortest spike; spike_left_2 uses x 2.9 and a positive Z angle.
        bone_arm_right.addOrReplaceChild("spike_right_2", CubeListBuilder.create()
            .texOffs(321, 1).addBox(-0.55f, -3.5903f, -0.55f, 1.1f, 3.5903f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-2.9f, -1.4f, 0.0f, -0.34079576f, 0.0f, -0.59619915f));

        // Child of the arm, so the arm's roll carries it, and it adds 10 degrees on X and 3 on Z.
        // Hand, fingers, talons and thumb all sit below it, so turning it swings the whole hand.
        PartDefinition bone_arm_right_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create()
            .texOffs(328, 1).addBox(-2.2f, 0.3f, -2.6f, 4.4f, 7.0f, 4.6f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-1.3f, 8.5f, 0.0f, 0.17453294f, 0.0f, 0.05235988f));

        // Placed at y 7.2, inside the forearm box's end at 7.3, and 0.5 toward negative Z, with no
        // rotation of its own.
        PartDefinition bone_arm_right_forearm_right_hand_right = bone_arm_right_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create()
            .texOffs(348, 1).addBox(-1.44f, -0.24f, -0.72f, 2.88f, 2.88f, 1.44f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 7.2f, -0.5f, 0.0f, 0.0f, 0.0f));

        // Fingers sit at y 2.4 with x -1.17, -0.39, 0.39 and 1.17, evenly 0.78 apart, each curling
        // further back on X from -0.14 to -0.40 rad. Each box runs y -0.12..2.52 below its pivot.
        PartDefinition bone_arm_right_forearm_right_hand_right_finger_right_0 = bone_arm_right_forearm_right_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create()
            .texOffs(359, 1).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-1.17f, 2.4f, 0.0f, -0.13962634f, 0.0f, 0.15707964f));

        // Attached at y 2.4 of its finger, near the finger box's lower end. The box is built along
        // negative Y; the half-turn of pi on Z, together with the 0.6747 tilt on X, points it past
        // the finger tip instead of back into the finger. All eight talons share this pose.
        bone_arm_right_forearm_right_hand_right_finger_right_0.addOrReplaceChild("talon_right_0", CubeListBuilder.create()
            .texOffs(364, 1).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        // Second finger from the negative-X side, curled -0.227 rad on X.
        PartDefinition bone_arm_right_forearm_right_hand_right_finger_right_1 = bone_arm_right_forearm_right_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create()
            .texOffs(368, 1).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-0.39f, 2.4f, 0.0f, -0.2268928f, 0.0f, 0.05235988f));

        // Same talon box and pose as talon_right_0.
        bone_arm_right_forearm_right_hand_right_finger_right_1.addOrReplaceChild("talon_right_1", CubeListBuilder.create()
            .texOffs(373, 1).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        // Same box as the other fingers; its Z angle turns the other way from the negative-X side.
        PartDefinition bone_arm_right_forearm_right_hand_right_finger_right_2 = bone_arm_right_forearm_right_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create()
            .texOffs(377, 1).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.39f, 2.4f, 0.0f, -0.31415927f, 0.0f, -0.05235988f));

        bone_arm_right_forearm_right_hand_right_finger_right_2.addOrReplaceChild("talon_right_2", CubeListBuilder.create()
            .texOffs(382, 1).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        // Outer finger on the positive-X side, curled the most at -0.4014 rad on X.
        PartDefinition bone_arm_right_forearm_right_hand_right_finger_right_3 = bone_arm_right_forearm_right_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create()
            .texOffs(386, 1).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(1.17f, 2.4f, 0.0f, -0.40142572f, 0.0f, -0.15707964f));

        bone_arm_right_forearm_right_hand_right_finger_right_3.addOrReplaceChild("talon_right_3", CubeListBuilder.create()
            .texOffs(391, 1).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        // Child of the hand rather than a finger, pivoted near the hand's edge at x -1.32 and its
        // top at y 0.6. The Z angle of -2.678 rad turns the upward-built box to point mostly down
        // and toward negative X. thumb_left negates both the x offset and this angle.
        bone_arm_right_forearm_right_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create()
            .texOffs(395, 1).addBox(-0.36f, -2.4416f, -0.36f, 0.72f, 2.4416f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-1.32f, 0.6f, 0.0f, 0.14798146f, 0.0f, -2.6779451f));

        // Six flat panels 0.45 thick at z 1.125. Each is 2.48 wide and starts 2.24 further out (x
        // -3.64, -5.88 … -14.84), so neighbours overlap by 0.24. Each panel is 0.44 taller (6.82
        // to 9.02), and its top rises 0.825, so the membrane grows toward the tip. The wing pivots
        // at the upper back, angled 8 degrees on Y and Z; wing_left negates the x offset and both
        // angles.
        PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right", CubeListBuilder.create()
            .texOffs(411, 1).addBox(-3.64f, -3.3f, 1.125f, 2.48f, 6.82f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(419, 1).addBox(-5.88f, -4.125f, 1.125f, 2.48f, 7.26f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(427, 1).addBox(-8.12f, -4.95f, 1.125f, 2.48f, 7.7f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(435, 1).addBox(-10.36f, -5.775f, 1.125f, 2.48f, 8.14f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(443, 1).addBox(-12.6f, -6.6f, 1.125f, 2.48f, 8.58f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(451, 1).addBox(-14.84f, -7.425f, 1.125f, 2.48f, 9.02f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-4.5f, -12.0f, 3.0f, 0.0f, 0.13962634f, 0.13962634f));

        // Starts at the wing pivot itself and is built upward, then swung out -0.732 rad on Z.
        bone_wing_right.addOrReplaceChild("wing_upper_right", CubeListBuilder.create()
            .texOffs(400, 1).addBox(-0.45f, -10.1049f, -0.45f, 0.9f, 10.1049f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, -0.09912423f, 0.0f, -0.73192805f));

        // This bone and the five parts after it share the pivot (-6.72, -7.48, 1.0), so they fan
        // from one joint; moving that joint means changing all six offsets together. They are
        // siblings under the wing, not children of this bone, so turning it does not carry them.
        bone_wing_right.addOrReplaceChild("wing_fore_right", CubeListBuilder.create()
            .texOffs(406, 1).addBox(-0.35f, -9.4266f, -0.35f, 0.7f, 9.4266f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-6.72f, -7.48f, 1.0f, -0.10628276f, 0.0f, -1.4295027f));

        // Digits differ only in length and Z angle. Angles near ±pi, as here at 2.972, turn the
        // upward-built box to hang almost straight down.
        bone_wing_right.addOrReplaceChild("wing_digit_right_0", CubeListBuilder.create()
            .texOffs(459, 1).addBox(-0.2f, -11.3831f, -0.2f, 0.4f, 11.3831f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-6.72f, -7.48f, 1.0f, 0.0f, 0.0f, 2.9721112f));

        // At -2.991 this digit also hangs nearly straight down, leaning slightly the other way
        // from the first.
        bone_wing_right.addOrReplaceChild("wing_digit_right_1", CubeListBuilder.create()
            .texOffs(463, 1).addBox(-0.2f, -10.6805f, -0.2f, 0.4f, 10.6805f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-6.72f, -7.48f, 1.0f, 0.0f, 0.0f, -2.9912212f));

        // -2.664 rad sets this digit further off vertical toward negative X.
        bone_wing_right.addOrReplaceChild("wing_digit_right_2", CubeListBuilder.create()
            .texOffs(467, 1).addBox(-0.2f, -11.1456f, -0.2f, 0.4f, 11.1456f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-6.72f, -7.48f, 1.0f, 0.0f, 0.0f, -2.6643023f));

        // Longest digit, 12.6502, at the widest angle; -2.39 is about 0.75 rad from pi.
        bone_wing_right.addOrReplaceChild("wing_digit_right_3", CubeListBuilder.create()
            .texOffs(471, 1).addBox(-0.2f, -12.6502f, -0.2f, 0.4f, 12.6502f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-6.72f, -7.48f, 1.0f, 0.0f, 0.0f, -2.389739f));

        // Shares the digits' joint, but its small -0.409 Z angle and 0.152 X tilt point it upward,
        // opposite to the digits.
        bone_wing_right.addOrReplaceChild("wing_claw_right", CubeListBuilder.create()
            .texOffs(475, 1).addBox(-0.35f, -3.3076f, -0.35f, 0.7f, 3.3076f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-6.72f, -7.48f, 1.0f, 0.15175027f, 0.0f, -0.40890783f));

        // Same rod as heart_frame_right with x 1.8 and Z +0.3661. Poses are relative to the body,
        // so adding it after the right-side subtrees does not change where it sits.
        bone_body.addOrReplaceChild("heart_frame_left", CubeListBuilder.create()
            .texOffs(480, 1).addBox(-0.5f, -6.4257f, -0.5f, 1.0f, 6.4257f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(1.8f, -6.0f, -4.5f, 0.0f, 0.0f, 0.36605653f));

        // Same size as the right leg's box, shifted to x -2.0..2.6, with pivot x 3 and Z -5
        // degrees.
        PartDefinition bone_leg_left = bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create()
            .texOffs(486, 1).addBox(-2.0f, -0.55f, -1.7f, 4.6f, 7.5f, 5.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(3.0f, 1.0f, 0.0f, 0.12217305f, 0.0f, -0.08726646f));

        // From here on every texOffs uses v 22, a second row on the sheet; the first row ended
        // with u 486.
        bone_leg_left.addOrReplaceChild("shin_left", CubeListBuilder.create()
            .texOffs(1, 22).addBox(-1.65f, 0.0f, -1.85f, 3.3f, 9.0f, 3.7f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(17, 22).addBox(-2.3f, 8.7f, -4.6f, 4.6f, 3.0f, 5.8f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(40, 22).addBox(-0.25f, 9.05f, -4.8f, 0.5f, 2.5f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.3f, 7.0f, 1.0f, -0.29670596f, 0.0f, 0.0f));

        // Boxes span x -2.1..3.7 and -0.8..3.4, the negatives of arm_right's -3.7..2.1 and
        // -3.4..0.8.
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create()
            .texOffs(44, 22).addBox(-2.1f, -1.45f, -3.0f, 5.8f, 5.5f, 6.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(70, 22).addBox(-0.8f, 2.2f, -2.2f, 4.2f, 6.0f, 4.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(7.0f, -12.0f, 0.0f, 0.0f, 0.0f, -0.17453294f));

        // Negates spike_right_0's x offset and Z angle and keeps its X angle; the next two spikes
        // do the same.
        bone_arm_left.addOrReplaceChild("spike_left_0", CubeListBuilder.create()
            .texOffs(90, 22).addBox(-0.55f, -4.046f, -0.55f, 1.1f, 4.046f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-0.3f, -1.4f, 0.0f, -0.30112028f, 0.0f, 0.1821683f));

        bone_arm_left.addOrReplaceChild("spike_left_1", CubeListBuilder.create()
            .texOffs(97, 22).addBox(-0.55f, -3.7443f, -0.55f, 1.1f, 3.7443f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(1.3f, -1.4f, 0.0f, -0.32624108f, 0.0f, 0.3752708f));

        bone_arm_left.addOrReplaceChild("spike_left_2", CubeListBuilder.create()
            .texOffs(104, 22).addBox(-0.55f, -3.5903f, -0.55f, 1.1f, 3.5903f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(2.9f, -1.4f, 0.0f, -0.34079576f, 0.0f, 0.59619915f));

        // Negates forearm_right's x offset and Z angle, keeping the 10-degree bend on X.
        PartDefinition bone_arm_left_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create()
            .texOffs(111, 22).addBox(-2.2f, 0.3f, -2.6f, 4.4f, 7.0f, 4.6f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(1.3f, 8.5f, 0.0f, 0.17453294f, 0.0f, -0.05235988f));

        // Identical to hand_right, since that hand is centred on its pivot with no rotation.
        PartDefinition bone_arm_left_forearm_left_hand_left = bone_arm_left_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create()
            .texOffs(131, 22).addBox(-1.44f, -0.24f, -0.72f, 2.88f, 2.88f, 1.44f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 7.2f, -0.5f, 0.0f, 0.0f, 0.0f));

        // These fingers copy the right hand's offsets and angles exactly, signs included, so their
        // layout along X is the same on both hands rather than mirrored.
        PartDefinition bone_arm_left_forearm_left_hand_left_finger_left_0 = bone_arm_left_forearm_left_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create()
            .texOffs(142, 22).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-1.17f, 2.4f, 0.0f, -0.13962634f, 0.0f, 0.15707964f));

        // Same talon pose as every other talon.
        bone_arm_left_forearm_left_hand_left_finger_left_0.addOrReplaceChild("talon_left_0", CubeListBuilder.create()
            .texOffs(147, 22).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        PartDefinition bone_arm_left_forearm_left_hand_left_finger_left_1 = bone_arm_left_forearm_left_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create()
            .texOffs(151, 22).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-0.39f, 2.4f, 0.0f, -0.2268928f, 0.0f, 0.05235988f));

        bone_arm_left_forearm_left_hand_left_finger_left_1.addOrReplaceChild("talon_left_1", CubeListBuilder.create()
            .texOffs(156, 22).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        PartDefinition bone_arm_left_forearm_left_hand_left_finger_left_2 = bone_arm_left_forearm_left_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create()
            .texOffs(160, 22).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.39f, 2.4f, 0.0f, -0.31415927f, 0.0f, -0.05235988f));

        bone_arm_left_forearm_left_hand_left_finger_left_2.addOrReplaceChild("talon_left_2", CubeListBuilder.create()
            .texOffs(165, 22).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        // Outer finger on the positive-X side, curled -0.4014 rad on X, as on the right hand.
        PartDefinition bone_arm_left_forearm_left_hand_left_finger_left_3 = bone_arm_left_forearm_left_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create()
            .texOffs(169, 22).addBox(-0.288f, -0.12f, -0.36f, 0.576f, 2.64f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(1.17f, 2.4f, 0.0f, -0.40142572f, 0.0f, -0.15707964f));

        bone_arm_left_forearm_left_hand_left_finger_left_3.addOrReplaceChild("talon_left_3", CubeListBuilder.create()
            .texOffs(174, 22).addBox(-0.21f, -1.5367f, -0.21f, 0.42f, 1.5367f, 0.42f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 2.4f, 0.0f, 0.6747409f, 0.0f, 3.1415927f));

        // Unlike the fingers, the thumb is mirrored, with x 1.32 and Z +2.678, so it points down
        // toward positive X.
        bone_arm_left_forearm_left_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create()
            .texOffs(178, 22).addBox(-0.36f, -2.4416f, -0.36f, 0.72f, 2.4416f, 0.72f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(1.32f, 0.6f, 0.0f, 0.14798146f, 0.0f, 2.6779451f));

        // Each panel spans the negated x range of its right counterpart; for example the first
        // right panel, -3.64..-1.16, becomes 1.16..3.64.
        PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left", CubeListBuilder.create()
            .texOffs(194, 22).addBox(1.16f, -3.3f, 1.125f, 2.48f, 6.82f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(202, 22).addBox(3.4f, -4.125f, 1.125f, 2.48f, 7.26f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(210, 22).addBox(5.64f, -4.95f, 1.125f, 2.48f, 7.7f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(218, 22).addBox(7.88f, -5.775f, 1.125f, 2.48f, 8.14f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(226, 22).addBox(10.12f, -6.6f, 1.125f, 2.48f, 8.58f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(234, 22).addBox(12.36f, -7.425f, 1.125f, 2.48f, 9.02f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(4.5f, -12.0f, 3.0f, 0.0f, -0.13962634f, -0.13962634f));

        // Negates wing_upper_right's Z angle and keeps its X tilt.
        bone_wing_left.addOrReplaceChild("wing_upper_left", CubeListBuilder.create()
            .texOffs(183, 22).addBox(-0.45f, -10.1049f, -0.45f, 0.9f, 10.1049f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, -0.09912423f, 0.0f, 0.73192805f));

        bone_wing_left.addOrReplaceChild("wing_fore_left", CubeListBuilder.create()
            .texOffs(189, 22).addBox(-0.35f, -9.4266f, -0.35f, 0.7f, 9.4266f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(6.72f, -7.48f, 1.0f, -0.10628276f, 0.0f, 1.4295027f));

        // The left digits negate the right digits' Z angles, so 2.972 becomes -2.972 and -2.991
        // becomes 2.991.
        bone_wing_left.addOrReplaceChild("wing_digit_left_0", CubeListBuilder.create()
            .texOffs(242, 22).addBox(-0.2f, -11.3831f, -0.2f, 0.4f, 11.3831f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(6.72f, -7.48f, 1.0f, 0.0f, 0.0f, -2.9721112f));

        bone_wing_left.addOrReplaceChild("wing_digit_left_1", CubeListBuilder.create()
            .texOffs(246, 22).addBox(-0.2f, -10.6805f, -0.2f, 0.4f, 10.6805f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(6.72f, -7.48f, 1.0f, 0.0f, 0.0f, 2.9912212f));

        bone_wing_left.addOrReplaceChild("wing_digit_left_2", CubeListBuilder.create()
            .texOffs(250, 22).addBox(-0.2f, -11.1456f, -0.2f, 0.4f, 11.1456f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(6.72f, -7.48f, 1.0f, 0.0f, 0.0f, 2.6643023f));

        bone_wing_left.addOrReplaceChild("wing_digit_left_3", CubeListBuilder.create()
            .texOffs(254, 22).addBox(-0.2f, -12.6502f, -0.2f, 0.4f, 12.6502f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(6.72f, -7.48f, 1.0f, 0.0f, 0.0f, 2.389739f));

        // Negates the right claw's x offset and Z angle; the 0.152 X tilt is kept.
        bone_wing_left.addOrReplaceChild("wing_claw_left", CubeListBuilder.create()
            .texOffs(258, 22).addBox(-0.35f, -3.3076f, -0.35f, 0.7f, 3.3076f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(6.72f, -7.48f, 1.0f, 0.15175027f, 0.0f, 0.40890783f));

        // The head pivot sits 15 above the body pivot, at model y 4 - 15 = -11. The boxes are a
        // small block around the pivot, a larger block above it (y -7.5..-0.5), and a block
        // reaching forward to z -4.1. A thin strip sits at z -4.35, and two small plates sit at y
        // -5.35, placed symmetrically at x -2.75..-1.05 and 1.05..2.75.
        PartDefinition bone_body_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create()
            .texOffs(263, 22).addBox(-2.1f, -1.75f, -2.2f, 4.2f, 3.5f, 4.4f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(283, 22).addBox(-3.65f, -7.5f, -3.4f, 7.3f, 7.0f, 6.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(312, 22).addBox(-2.75f, -3.0f, -4.1f, 5.5f, 2.6f, 5.0f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(335, 22).addBox(-2.2f, -2.4f, -4.35f, 4.4f, 0.8f, 0.5f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(347, 22).addBox(-2.75f, -5.35f, -3.85f, 1.7f, 0.7f, 0.5f, CubeDeformation.NONE, 0.5f, 0.5f)
            .texOffs(375, 22).addBox(1.05f, -5.35f, -3.85f, 1.7f, 0.7f, 0.5f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, -15.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // Each horn is three separate head children, not a chain. Base, hook and tip are placed by
        // their own offsets (y -6.5, -10, -13), so reshaping a horn means keeping all three poses
        // in step by hand.
        bone_body_head.addOrReplaceChild("horn_base_right", CubeListBuilder.create()
            .texOffs(354, 22).addBox(-0.85f, -4.717f, -0.85f, 1.7f, 4.717f, 1.7f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-2.5f, -6.5f, 0.0f, -0.21362059f, 0.0f, -0.7086263f));

        // Hook pivots 5.5 out and 10 up, tilted forward 0.572 rad on X.
        bone_body_head.addOrReplaceChild("horn_hook_right", CubeListBuilder.create()
            .texOffs(363, 22).addBox(-0.55f, -3.6932f, -0.55f, 1.1f, 3.6932f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-5.5f, -10.0f, 1.0f, 0.57225645f, 0.0f, 0.26060238f));

        // Tip sits highest, at y -13, and leans strongly on Z at 1.828 rad.
        bone_body_head.addOrReplaceChild("horn_tip_right", CubeListBuilder.create()
            .texOffs(370, 22).addBox(-0.3f, -2.8036f, -0.3f, 0.6f, 2.8036f, 0.6f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(-4.7f, -13.0f, -1.0f, 0.7943045f, 0.0f, 1.82812f));

        // Left horn parts negate the right ones' x offsets and Z angles and keep their X angles.
        bone_body_head.addOrReplaceChild("horn_base_left", CubeListBuilder.create()
            .texOffs(382, 22).addBox(-0.85f, -4.717f, -0.85f, 1.7f, 4.717f, 1.7f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(2.5f, -6.5f, 0.0f, -0.21362059f, 0.0f, 0.7086263f));

        bone_body_head.addOrReplaceChild("horn_hook_left", CubeListBuilder.create()
            .texOffs(391, 22).addBox(-0.55f, -3.6932f, -0.55f, 1.1f, 3.6932f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(5.5f, -10.0f, 1.0f, 0.57225645f, 0.0f, -0.26060238f));

        bone_body_head.addOrReplaceChild("horn_tip_left", CubeListBuilder.create()
            .texOffs(398, 22).addBox(-0.3f, -2.8036f, -0.3f, 0.6f, 2.8036f, 0.6f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(4.7f, -13.0f, -1.0f, 0.7943045f, 0.0f, -1.82812f));

        // Pivot-only group at the body's lower back (y 1, z 3). Its links are siblings, not a
        // chain, so the tail turns as one rigid piece when this part rotates.
        PartDefinition bone_tail = bone_body.addOrReplaceChild("tail", CubeListBuilder.create()
        , PartPose.offsetAndRotation(0.0f, 1.0f, 3.0f, 0.0f, 0.0f, 0.0f));

        // Each link is built along negative Y from its pivot, and its length equals the distance
        // to the next link's pivot. From (0, 0, 0) to (0, 4, 6) that is sqrt(16 + 36) = 7.2111, so
        // moving a pivot needs a matching length and angle on the link before it.
        bone_tail.addOrReplaceChild("tail_link_0", CubeListBuilder.create()
            .texOffs(403, 22).addBox(-0.75f, -7.2111f, -0.75f, 1.5f, 7.2111f, 1.5f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, -0.98279375f, 0.0f, 3.1415927f));

        // Runs from (0, 4, 6) to (3, 7, 12), a step of (3, 3, 6) with length sqrt(54) = 7.3485.
        bone_tail.addOrReplaceChild("tail_link_1", CubeListBuilder.create()
            .texOffs(411, 22).addBox(-0.65f, -7.3485f, -0.65f, 1.3f, 7.3485f, 1.3f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(0.0f, 4.0f, 6.0f, -0.9553166f, 0.0f, 2.3561945f));

        // Runs from (3, 7, 12) to (7, 4, 15), a step of (4, -3, 3) with length sqrt(34) = 5.831.
        bone_tail.addOrReplaceChild("tail_link_2", CubeListBuilder.create()
            .texOffs(419, 22).addBox(-0.55f, -5.831f, -0.55f, 1.1f, 5.831f, 1.1f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(3.0f, 7.0f, 12.0f, -0.5404195f, 0.0f, 0.9272952f));

        // Runs from (7, 4, 15) to the barbs' pivot at (9, 0, 13), a step of (2, -4, -2) with
        // length sqrt(24) = 4.899.
        bone_tail.addOrReplaceChild("tail_link_3", CubeListBuilder.create()
            .texOffs(426, 22).addBox(-0.45f, -4.899f, -0.45f, 0.9f, 4.899f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(7.0f, 4.0f, 15.0f, 0.42053434f, 0.0f, 0.4636476f));

        // The two barbs share the pivot at the last link's end and differ only in the sign of the
        // Z angle, so they splay to either side.
        bone_tail.addOrReplaceChild("tail_barb_a", CubeListBuilder.create()
            .texOffs(432, 22).addBox(-0.7f, -3.6056f, -0.7f, 1.4f, 3.6056f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(9.0f, 0.0f, 13.0f, 0.0f, 0.0f, 0.5880026f));

        bone_tail.addOrReplaceChild("tail_barb_b", CubeListBuilder.create()
            .texOffs(440, 22).addBox(-0.7f, -3.6056f, -0.7f, 1.4f, 3.6056f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f)
        , PartPose.offsetAndRotation(9.0f, 0.0f, 13.0f, 0.0f, 0.0f, -0.5880026f));

        // Every texOffs above is laid out against this 1024 by 1024 size; the largest u used is
        // 486 on the first row and 398 on the second.
        return LayerDefinition.create(mesh, 1024, 1024);
    }

    private AbyssDemonGeometry() {}
}
