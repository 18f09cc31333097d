/*
 * Builds a layered mesh for a four-legged winged creature in one static call and wraps it, with a
 * 1024 by 1024 texture size, in a LayerDefinition. The tree hangs from a single "root" bone, and a
 * "body" bone under it carries the back spikes, the neck and head chain, four legs with shins and
 * claws, two wings with their bone and digit children, the tail chain and a small "focus" part.
 * Each child's pose is relative to its parent, so moving or rotating a parent carries its whole
 * subtree. Nothing is kept between calls, and each call returns a new definition.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the static factory below and keeps no state.
 */
public final class DuskDragonGeometry {

    /**
     * Parts are added parent first, because addOrReplaceChild is called on a PartDefinition that
     * must already exist, and a sibling with the same name would be replaced. Every cube here
     * passes CubeDeformation.NONE and a texture scale of 0.5 on both axes. When baked, that cube's
     * UVs are therefore normalised against 1024 × 0.5 = 512 rather than the full layer size.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();
        // The root has no cubes and sits at y 24, the ground line of entity model space where y
        // grows downward, so all other heights are measured from here.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0f, 24.0f, 0.0f, 0.0f, 0.0f, 0.0f));
        // The body pivot lands at 24 − 18 = 6 in model space. The first three boxes form the
        // torso. The six 1.2-high plates at y 3.2 start at z −10.9 and step 4 units to z 9.1,
        // ending at 12.9. Each plate is 0.3 narrower than the one before (9.0, 8.7 … 7.5), and its
        // x start moves in by 0.15, so the row stays centred on x 0.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-7.5f, -8.5f, -11.5f, 15.0f, 13.0f, 23.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(79, 1).addBox(-8.5f, -10.0f, -13.5f, 17.0f, 12.0f, 11.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(137, 1).addBox(-6.0f, -4.5f, 3.0f, 12.0f, 10.0f, 12.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(187, 1).addBox(-4.5f, 3.2f, -10.9f, 9.0f, 1.2f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(215, 1).addBox(-4.35f, 3.2f, -6.9f, 8.7f, 1.2f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(242, 1).addBox(-4.2f, 3.2f, -2.9f, 8.4f, 1.2f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(269, 1).addBox(-4.05f, 3.2f, 1.1f, 8.1f, 1.2f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(295, 1).addBox(-3.9f, 3.2f, 5.1f, 7.8f, 1.2f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(321, 1).addBox(-3.75f, 3.2f, 9.1f, 7.5f, 1.2f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -18.0f, 2.0f, 0.0f, 0.0f, 0.0f));
        // Each spike is one box extending upward from its pivot, and its length matches its tilt.
        // Here the length is sqrt(4² + 2²) = 4.4721 and the X tilt is atan(2/4) = 0.4636 rad. The
        // longer odd-numbered spikes use sqrt(6² + 2²) = 6.3246 with atan(2/6) = 0.3218 rad, so
        // edit length and angle together.
        bone_body.addOrReplaceChild("dorsal_spike_0", CubeListBuilder.create().texOffs(346, 1).addBox(-0.7f, -4.4721f, -0.7f, 1.4f, 4.4721f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, -10.0f, -0.4636476f, 0.0f, 0.0f));
        // All seven spikes share y −9 and step 4 units along z from −10 to 14, so their spacing is
        // set only by these z offsets.
        bone_body.addOrReplaceChild("dorsal_spike_1", CubeListBuilder.create().texOffs(354, 1).addBox(-0.7f, -6.3246f, -0.7f, 1.4f, 6.3246f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, -6.0f, -0.32175055f, 0.0f, 0.0f));
        bone_body.addOrReplaceChild("dorsal_spike_2", CubeListBuilder.create().texOffs(362, 1).addBox(-0.7f, -4.4721f, -0.7f, 1.4f, 4.4721f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, -2.0f, -0.4636476f, 0.0f, 0.0f));
        bone_body.addOrReplaceChild("dorsal_spike_3", CubeListBuilder.create().texOffs(370, 1).addBox(-0.7f, -6.3246f, -0.7f, 1.4f, 6.3246f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, 2.0f, -0.32175055f, 0.0f, 0.0f));
        bone_body.addOrReplaceChild("dorsal_spike_4", CubeListBuilder.create().texOffs(378, 1).addBox(-0.7f, -4.4721f, -0.7f, 1.4f, 4.4721f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, 6.0f, -0.4636476f, 0.0f, 0.0f));
        bone_body.addOrReplaceChild("dorsal_spike_5", CubeListBuilder.create().texOffs(386, 1).addBox(-0.7f, -6.3246f, -0.7f, 1.4f, 6.3246f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, 10.0f, -0.32175055f, 0.0f, 0.0f));
        bone_body.addOrReplaceChild("dorsal_spike_6", CubeListBuilder.create().texOffs(394, 1).addBox(-0.7f, -4.4721f, -0.7f, 1.4f, 4.4721f, 1.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -9.0f, 14.0f, -0.4636476f, 0.0f, 0.0f));
        // The neck hangs from the body front at z −12 and is pitched by 0.0873 rad, or 5 degrees.
        // Its three 0.9-high plates each step 1.7 up and 2 forward, from y −1.45 at z −9.5 to y
        // −4.85 at z −13.5.
        PartDefinition bone_neck = bone_body.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(402, 1).addBox(-4.5f, -6.0f, -8.5f, 9.0f, 10.0f, 11.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(444, 1).addBox(-3.5f, -8.5f, -12.0f, 7.0f, 9.0f, 8.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(476, 1).addBox(-3.0f, -1.45f, -9.5f, 6.0f, 0.9f, 3.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(1, 39).addBox(-3.0f, -3.15f, -11.5f, 6.0f, 0.9f, 3.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(21, 39).addBox(-3.0f, -4.85f, -13.5f, 6.0f, 0.9f, 3.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -5.0f, -12.0f, 0.08726646f, 0.0f, 0.0f));
        // The head is a child of the neck, so neck rotation swings it too. Its small cubes come in
        // right and left sets, where a left x start is −(right start + width). For example, the
        // 2.2-wide box at x −5.5 pairs with one at 3.3 = −(−5.5 + 2.2). The four 0.6 by 1.6 by 0.7
        // boxes on each side step 2.3 along z, from −5.35 to −12.25.
        PartDefinition bone_head = bone_neck.addOrReplaceChild("head", CubeListBuilder.create().texOffs(41, 39).addBox(-5.0f, -4.0f, -8.5f, 10.0f, 8.0f, 11.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(85, 39).addBox(-3.7f, -0.8f, -15.0f, 7.4f, 4.6f, 10.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(122, 39).addBox(-3.25f, -0.5f, -16.0f, 6.5f, 3.0f, 2.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(141, 39).addBox(-3.75f, 2.65f, -14.5f, 7.5f, 0.9f, 9.0f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(216, 39).addBox(-5.5f, -1.9f, -7.55f, 2.2f, 1.8f, 5.1f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(233, 39).addBox(-5.35f, -0.8f, -6.65f, 0.6f, 1.2f, 2.3f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(256, 39).addBox(-3.7f, 2.6f, -5.35f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(261, 39).addBox(-3.7f, 2.6f, -7.65f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(266, 39).addBox(-3.7f, 2.6f, -9.95f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(271, 39).addBox(-3.7f, 2.6f, -12.25f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(100, 62).addBox(3.3f, -1.9f, -7.55f, 2.2f, 1.8f, 5.1f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(117, 62).addBox(4.75f, -0.8f, -6.65f, 0.6f, 1.2f, 2.3f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(140, 62).addBox(3.1f, 2.6f, -5.35f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(145, 62).addBox(3.1f, 2.6f, -7.65f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(150, 62).addBox(3.1f, 2.6f, -9.95f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(155, 62).addBox(3.1f, 2.6f, -12.25f, 0.6f, 1.6f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -6.0f, -10.0f, 0.0f, 0.0f, 0.0f));
        // The jaw is a separate child pivoted 3.5 below and 2 behind the head pivot, so it can be
        // rotated about that point without moving the head cubes.
        bone_head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(176, 39).addBox(-3.4f, -0.1f, -13.0f, 6.8f, 1.6f, 12.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 3.5f, -2.0f, 0.0f, 0.0f, 0.0f));
        // As with the spikes, each horn or frill is one upright box placed entirely by its pose.
        // The base length 6.8037 equals the distance from this pivot (−3.8, −3, −1) to the tip
        // pivot (−6.1, −8, 3): sqrt(2.3² + 5² + 4²) = sqrt(46.29). The left copy negates x and the
        // Z rotation, so it sits at 3.8 with 0.4311 rad.
        bone_head.addOrReplaceChild("horn_base_right", CubeListBuilder.create().texOffs(241, 39).addBox(-0.85f, -6.8037f, -0.85f, 1.7f, 6.8037f, 1.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-3.8f, -3.0f, -1.0f, -0.62848204f, 0.0f, -0.43113875f));
        // The tip is a sibling of the base, not its child, so rotating the base does not carry the
        // tip along. Its length, 5.4772, is sqrt(30).
        bone_head.addOrReplaceChild("horn_tip_right", CubeListBuilder.create().texOffs(250, 39).addBox(-0.5f, -5.4772f, -0.5f, 1.0f, 5.4772f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-6.1f, -8.0f, 3.0f, -1.150262f, 0.0f, 0.4636476f));
        bone_head.addOrReplaceChild("cheek_frill_right", CubeListBuilder.create().texOffs(276, 39).addBox(-0.65f, -7.4973f, -0.65f, 1.3f, 7.4973f, 1.3f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-4.5f, 2.0f, 1.0f, -0.7300459f, 0.0f, -0.7727406f));
        bone_head.addOrReplaceChild("horn_base_left", CubeListBuilder.create().texOffs(125, 62).addBox(-0.85f, -6.8037f, -0.85f, 1.7f, 6.8037f, 1.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(3.8f, -3.0f, -1.0f, -0.62848204f, 0.0f, 0.43113875f));
        bone_head.addOrReplaceChild("horn_tip_left", CubeListBuilder.create().texOffs(134, 62).addBox(-0.5f, -5.4772f, -0.5f, 1.0f, 5.4772f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(6.1f, -8.0f, 3.0f, -1.150262f, 0.0f, -0.4636476f));
        bone_head.addOrReplaceChild("cheek_frill_left", CubeListBuilder.create().texOffs(160, 62).addBox(-0.65f, -7.4973f, -0.65f, 1.3f, 7.4973f, 1.3f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(4.5f, 2.0f, 1.0f, -0.7300459f, 0.0f, 0.7727406f));
        // Leg chains run from thigh to shin to claws. Before rotations, the shin pivot sits at 6 −
        // 3 + 8 = 11. The foot box then spans 11 + 10.2 to 11 + 12.6, that is 21.2 to 23.6, just
        // above the root's ground line of 24.
        PartDefinition bone_foreleg_right = bone_body.addOrReplaceChild("foreleg_right", CubeListBuilder.create().texOffs(284, 39).addBox(-3.3f, -0.5f, -2.75f, 5.2f, 9.0f, 5.5f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-7.0f, -3.0f, -8.0f, 0.0f, 0.0f, 0.0f));
        // Foreleg shins pitch by 0.1396 rad, or 8 degrees. Hind shins use −0.2793 rad, or −16
        // degrees, with a shin column 4 shorter and the foot and claws raised 4 to match.
        PartDefinition bone_foreleg_right_shin = bone_foreleg_right.addOrReplaceChild("foreleg_right_shin", CubeListBuilder.create().texOffs(308, 39).addBox(-2.1f, -1.5f, -2.25f, 4.2f, 3.0f, 4.5f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(328, 39).addBox(-1.7f, 0.0f, -1.4f, 3.4f, 11.0f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(345, 39).addBox(-2.9f, 10.2f, -5.5f, 5.8f, 2.4f, 7.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-0.7f, 8.0f, 0.0f, 0.13962634f, 0.0f, 0.0f));
        // Each foot has three claws at x −1.6, 0 and 1.6 on its front edge (z −4.5, y 11.3). The
        // outer two share the same X tilt, and their Z rotations of −2.9442 and 2.9442 mirror each
        // other.
        bone_foreleg_right_shin.addOrReplaceChild("foreleg_right_claw_0", CubeListBuilder.create().texOffs(373, 39).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-1.6f, 11.3f, -4.5f, 1.1834798f, 0.0f, -2.9441972f));
        // The middle claw is sqrt(2.5² + 1²) = 2.6926 long with an X tilt of atan(2.5/1) = 1.1903
        // rad. Its Z rotation of π flips a box that would otherwise extend upward.
        bone_foreleg_right_shin.addOrReplaceChild("foreleg_right_claw_1", CubeListBuilder.create().texOffs(379, 39).addBox(-0.45f, -2.6926f, -0.45f, 0.9f, 2.6926f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 11.3f, -4.5f, 1.19029f, 0.0f, 3.1415927f));
        bone_foreleg_right_shin.addOrReplaceChild("foreleg_right_claw_2", CubeListBuilder.create().texOffs(385, 39).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(1.6f, 11.3f, -4.5f, 1.1834798f, 0.0f, 2.9441972f));
        // Hind legs attach further back at z 10 and lower at y 1. The hind shin pivot is therefore
        // at 6 + 1 + 8 = 15, and its foot box, 6.2 to 8.6 below that, again ends at 23.6.
        PartDefinition bone_hindleg_right = bone_body.addOrReplaceChild("hindleg_right", CubeListBuilder.create().texOffs(391, 39).addBox(-3.3f, -0.5f, -2.75f, 5.2f, 9.0f, 5.5f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-5.5f, 1.0f, 10.0f, 0.0f, 0.0f, 0.0f));
        PartDefinition bone_hindleg_right_shin = bone_hindleg_right.addOrReplaceChild("hindleg_right_shin", CubeListBuilder.create().texOffs(415, 39).addBox(-2.1f, -1.5f, -2.25f, 4.2f, 3.0f, 4.5f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(435, 39).addBox(-1.7f, 0.0f, -1.4f, 3.4f, 7.0f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(452, 39).addBox(-2.9f, 6.2f, -5.5f, 5.8f, 2.4f, 7.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-0.7f, 8.0f, 0.0f, -0.27925268f, 0.0f, 0.0f));
        bone_hindleg_right_shin.addOrReplaceChild("hindleg_right_claw_0", CubeListBuilder.create().texOffs(480, 39).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-1.6f, 7.3f, -4.5f, 1.1834798f, 0.0f, -2.9441972f));
        bone_hindleg_right_shin.addOrReplaceChild("hindleg_right_claw_1", CubeListBuilder.create().texOffs(486, 39).addBox(-0.45f, -2.6926f, -0.45f, 0.9f, 2.6926f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 7.3f, -4.5f, 1.19029f, 0.0f, 3.1415927f));
        bone_hindleg_right_shin.addOrReplaceChild("hindleg_right_claw_2", CubeListBuilder.create().texOffs(492, 39).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(1.6f, 7.3f, -4.5f, 1.1834798f, 0.0f, 2.9441972f));
        // The membrane is six 0.45-thick panels, each 4.805 wide but placed 4.34 apart, so
        // neighbours overlap by 0.465. Each panel is 0.84 taller than the one before, and its top
        // sits 1.575 higher. The wing is yawed and rolled by 0.1396 rad (8 degrees), and the left
        // wing negates both.
        PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right", CubeListBuilder.create().texOffs(1, 62).addBox(-7.0525f, -6.3f, 1.125f, 4.805f, 13.02f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(14, 62).addBox(-11.3925f, -7.875f, 1.125f, 4.805f, 13.86f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(27, 62).addBox(-15.7325f, -9.45f, 1.125f, 4.805f, 14.7f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(40, 62).addBox(-20.0725f, -11.025f, 1.125f, 4.805f, 15.54f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(53, 62).addBox(-24.4125f, -12.6f, 1.125f, 4.805f, 16.38f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(66, 62).addBox(-28.7525f, -14.175f, 1.125f, 4.805f, 17.22f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-5.5f, -7.0f, -5.0f, 0.0f, 0.13962634f, 0.13962634f));
        // This bone's length, 19.3504, is the distance from the wing pivot to the joint point
        // (−13.02, −14.28, 1.0) that the following parts share: sqrt(13.02² + 14.28² + 1²) ≈
        // 19.35.
        bone_wing_right.addOrReplaceChild("wing_upper_right", CubeListBuilder.create().texOffs(498, 39).addBox(-0.45f, -19.3504f, -0.45f, 0.9f, 19.3504f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, -0.05170149f, 0.0f, -0.73927706f));
        // The forearm, digits and claw are siblings of the upper bone that pivot at that joint
        // point, not its children. Rotating wing_upper_right alone leaves them where they are, and
        // only turning the wing bone moves them all together.
        bone_wing_right.addOrReplaceChild("wing_fore_right", CubeListBuilder.create().texOffs(504, 39).addBox(-0.35f, -18.1833f, -0.35f, 0.7f, 18.1833f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-13.02f, -14.28f, 1.0f, -0.05502341f, 0.0f, -1.4315476f));
        // The digits differ only in length (21.74, 20.40, 21.35, 24.32) and Z rotation, which
        // alone spreads the fan. The left wing repeats the same lengths with each Z sign flipped.
        bone_wing_right.addOrReplaceChild("wing_digit_right_0", CubeListBuilder.create().texOffs(79, 62).addBox(-0.2f, -21.7406f, -0.2f, 0.4f, 21.7406f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-13.02f, -14.28f, 1.0f, 0.0f, 0.0f, 2.9696383f));
        bone_wing_right.addOrReplaceChild("wing_digit_right_1", CubeListBuilder.create().texOffs(83, 62).addBox(-0.2f, -20.397f, -0.2f, 0.4f, 20.397f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-13.02f, -14.28f, 1.0f, 0.0f, 0.0f, -2.989018f));
        bone_wing_right.addOrReplaceChild("wing_digit_right_2", CubeListBuilder.create().texOffs(87, 62).addBox(-0.2f, -21.3452f, -0.2f, 0.4f, 21.3452f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-13.02f, -14.28f, 1.0f, 0.0f, 0.0f, -2.6582494f));
        bone_wing_right.addOrReplaceChild("wing_digit_right_3", CubeListBuilder.create().texOffs(91, 62).addBox(-0.2f, -24.3187f, -0.2f, 0.4f, 24.3187f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-13.02f, -14.28f, 1.0f, 0.0f, 0.0f, -2.3823664f));
        bone_wing_right.addOrReplaceChild("wing_claw_right", CubeListBuilder.create().texOffs(95, 62).addBox(-0.35f, -3.3076f, -0.35f, 0.7f, 3.3076f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-13.02f, -14.28f, 1.0f, 0.15175027f, 0.0f, -0.40890783f));
        // Left legs mirror the right ones. The thigh x start −1.9 is −(−3.3 + 5.2), and the pivots
        // negate x (7.0 here, 0.7 for the shin). Claw offsets and rotations are copied unchanged.
        PartDefinition bone_foreleg_left = bone_body.addOrReplaceChild("foreleg_left", CubeListBuilder.create().texOffs(168, 62).addBox(-1.9f, -0.5f, -2.75f, 5.2f, 9.0f, 5.5f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(7.0f, -3.0f, -8.0f, 0.0f, 0.0f, 0.0f));
        PartDefinition bone_foreleg_left_shin = bone_foreleg_left.addOrReplaceChild("foreleg_left_shin", CubeListBuilder.create().texOffs(192, 62).addBox(-2.1f, -1.5f, -2.25f, 4.2f, 3.0f, 4.5f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(212, 62).addBox(-1.7f, 0.0f, -1.4f, 3.4f, 11.0f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(229, 62).addBox(-2.9f, 10.2f, -5.5f, 5.8f, 2.4f, 7.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.7f, 8.0f, 0.0f, 0.13962634f, 0.0f, 0.0f));
        bone_foreleg_left_shin.addOrReplaceChild("foreleg_left_claw_0", CubeListBuilder.create().texOffs(257, 62).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-1.6f, 11.3f, -4.5f, 1.1834798f, 0.0f, -2.9441972f));
        bone_foreleg_left_shin.addOrReplaceChild("foreleg_left_claw_1", CubeListBuilder.create().texOffs(263, 62).addBox(-0.45f, -2.6926f, -0.45f, 0.9f, 2.6926f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 11.3f, -4.5f, 1.19029f, 0.0f, 3.1415927f));
        bone_foreleg_left_shin.addOrReplaceChild("foreleg_left_claw_2", CubeListBuilder.create().texOffs(269, 62).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(1.6f, 11.3f, -4.5f, 1.1834798f, 0.0f, 2.9441972f));
        PartDefinition bone_hindleg_left = bone_body.addOrReplaceChild("hindleg_left", CubeListBuilder.create().texOffs(275, 62).addBox(-1.9f, -0.5f, -2.75f, 5.2f, 9.0f, 5.5f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(5.5f, 1.0f, 10.0f, 0.0f, 0.0f, 0.0f));
        PartDefinition bone_hindleg_left_shin = bone_hindleg_left.addOrReplaceChild("hindleg_left_shin", CubeListBuilder.create().texOffs(299, 62).addBox(-2.1f, -1.5f, -2.25f, 4.2f, 3.0f, 4.5f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(319, 62).addBox(-1.7f, 0.0f, -1.4f, 3.4f, 7.0f, 3.8f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(336, 62).addBox(-2.9f, 6.2f, -5.5f, 5.8f, 2.4f, 7.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.7f, 8.0f, 0.0f, -0.27925268f, 0.0f, 0.0f));
        bone_hindleg_left_shin.addOrReplaceChild("hindleg_left_claw_0", CubeListBuilder.create().texOffs(364, 62).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(-1.6f, 7.3f, -4.5f, 1.1834798f, 0.0f, -2.9441972f));
        bone_hindleg_left_shin.addOrReplaceChild("hindleg_left_claw_1", CubeListBuilder.create().texOffs(370, 62).addBox(-0.45f, -2.6926f, -0.45f, 0.9f, 2.6926f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 7.3f, -4.5f, 1.19029f, 0.0f, 3.1415927f));
        bone_hindleg_left_shin.addOrReplaceChild("hindleg_left_claw_2", CubeListBuilder.create().texOffs(376, 62).addBox(-0.45f, -2.7f, -0.45f, 0.9f, 2.7f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(1.6f, 7.3f, -4.5f, 1.1834798f, 0.0f, 2.9441972f));
        // Each left panel's x start is the negated right start minus the width, for example 2.2475
        // = −(−7.0525 + 4.805), which mirrors the membrane across x 0.
        PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left", CubeListBuilder.create().texOffs(393, 62).addBox(2.2475f, -6.3f, 1.125f, 4.805f, 13.02f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(406, 62).addBox(6.5875f, -7.875f, 1.125f, 4.805f, 13.86f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(419, 62).addBox(10.9275f, -9.45f, 1.125f, 4.805f, 14.7f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(432, 62).addBox(15.2675f, -11.025f, 1.125f, 4.805f, 15.54f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(445, 62).addBox(19.6075f, -12.6f, 1.125f, 4.805f, 16.38f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f).texOffs(458, 62).addBox(23.9475f, -14.175f, 1.125f, 4.805f, 17.22f, 0.45f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(5.5f, -7.0f, -5.0f, 0.0f, -0.13962634f, -0.13962634f));
        // Mirrors the right upper bone by negating its Z rotation. The length and the X rotation
        // are kept as they are.
        bone_wing_left.addOrReplaceChild("wing_upper_left", CubeListBuilder.create().texOffs(382, 62).addBox(-0.45f, -19.3504f, -0.45f, 0.9f, 19.3504f, 0.9f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, -0.05170149f, 0.0f, 0.73927706f));
        bone_wing_left.addOrReplaceChild("wing_fore_left", CubeListBuilder.create().texOffs(388, 62).addBox(-0.35f, -18.1833f, -0.35f, 0.7f, 18.1833f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(13.02f, -14.28f, 1.0f, -0.05502341f, 0.0f, 1.4315476f));
        bone_wing_left.addOrReplaceChild("wing_digit_left_0", CubeListBuilder.create().texOffs(471, 62).addBox(-0.2f, -21.7406f, -0.2f, 0.4f, 21.7406f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(13.02f, -14.28f, 1.0f, 0.0f, 0.0f, -2.9696383f));
        bone_wing_left.addOrReplaceChild("wing_digit_left_1", CubeListBuilder.create().texOffs(475, 62).addBox(-0.2f, -20.397f, -0.2f, 0.4f, 20.397f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(13.02f, -14.28f, 1.0f, 0.0f, 0.0f, 2.989018f));
        bone_wing_left.addOrReplaceChild("wing_digit_left_2", CubeListBuilder.create().texOffs(479, 62).addBox(-0.2f, -21.3452f, -0.2f, 0.4f, 21.3452f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(13.02f, -14.28f, 1.0f, 0.0f, 0.0f, 2.6582494f));
        bone_wing_left.addOrReplaceChild("wing_digit_left_3", CubeListBuilder.create().texOffs(483, 62).addBox(-0.2f, -24.3187f, -0.2f, 0.4f, 24.3187f, 0.4f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(13.02f, -14.28f, 1.0f, 0.0f, 0.0f, 2.3823664f));
        bone_wing_left.addOrReplaceChild("wing_claw_left", CubeListBuilder.create().texOffs(487, 62).addBox(-0.35f, -3.3076f, -0.35f, 0.7f, 3.3076f, 0.7f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(13.02f, -14.28f, 1.0f, 0.15175027f, 0.0f, 0.40890783f));
        // The tail attaches at z 14 of the body. Its own 2 by 3 by 4 box sits at z 39 to 43,
        // around the end of the last segment at z 40. Each segment and spike is a direct child of
        // the tail, so the chain is laid out by offsets rather than by nested poses.
        PartDefinition bone_tail = bone_body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(103, 89).addBox(-1.0f, 6.7f, 39.0f, 2.0f, 3.0f, 4.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 0.0f, 14.0f, 0.0f, 0.0f, 0.0f));
        // The first segment runs from the tail pivot to the next segment's pivot at y 1, z 8. Its
        // length is sqrt(1² + 8²) = 8.0623 and its X tilt is atan(8/1) = 1.4464 rad, while the π Z
        // rotation flips the upward box.
        bone_tail.addOrReplaceChild("tail_segment_0", CubeListBuilder.create().texOffs(1, 89).addBox(-2.5f, -8.0623f, -2.5f, 5.0f, 8.0623f, 5.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, -1.4464413f, 0.0f, 3.1415927f));
        // Each spike sits 1 unit above the segment that starts at the same z. Its length sqrt(3² +
        // 2²) = 3.6056 pairs with a tilt of atan(2/3) = 0.5880 rad.
        bone_tail.addOrReplaceChild("tail_spike_0", CubeListBuilder.create().texOffs(23, 89).addBox(-0.4f, -3.6056f, -0.4f, 0.8f, 3.6056f, 0.8f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 0.0f, 8.0f, -0.5880026f, 0.0f, 0.0f));
        // Later segments each span 8 along z and drop 1.8, giving a length of sqrt(8² + 1.8²) =
        // 8.2 and a tilt of atan(8/1.8) = 1.3495 rad. Widths shrink by 0.85 per step (5.0, 4.15,
        // 3.3, 2.45, 1.6). Moving one pivot means recomputing the segment before it.
        bone_tail.addOrReplaceChild("tail_segment_1", CubeListBuilder.create().texOffs(29, 89).addBox(-2.075f, -8.2f, -2.075f, 4.15f, 8.2f, 4.15f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 1.0f, 8.0f, -1.3494818f, 0.0f, 3.1415927f));
        bone_tail.addOrReplaceChild("tail_spike_1", CubeListBuilder.create().texOffs(48, 89).addBox(-0.4f, -3.6056f, -0.4f, 0.8f, 3.6056f, 0.8f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 1.8f, 16.0f, -0.5880026f, 0.0f, 0.0f));
        bone_tail.addOrReplaceChild("tail_segment_2", CubeListBuilder.create().texOffs(54, 89).addBox(-1.65f, -8.2f, -1.65f, 3.3f, 8.2f, 3.3f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 2.8f, 16.0f, -1.3494818f, 0.0f, 3.1415927f));
        bone_tail.addOrReplaceChild("tail_spike_2", CubeListBuilder.create().texOffs(70, 89).addBox(-0.4f, -3.6056f, -0.4f, 0.8f, 3.6056f, 0.8f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 3.6f, 24.0f, -0.5880026f, 0.0f, 0.0f));
        bone_tail.addOrReplaceChild("tail_segment_3", CubeListBuilder.create().texOffs(76, 89).addBox(-1.225f, -8.2f, -1.225f, 2.45f, 8.2f, 2.45f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 4.6f, 24.0f, -1.3494818f, 0.0f, 3.1415927f));
        bone_tail.addOrReplaceChild("tail_spike_3", CubeListBuilder.create().texOffs(88, 89).addBox(-0.4f, -3.6056f, -0.4f, 0.8f, 3.6056f, 0.8f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 5.4f, 32.0f, -0.5880026f, 0.0f, 0.0f));
        bone_tail.addOrReplaceChild("tail_segment_4", CubeListBuilder.create().texOffs(94, 89).addBox(-0.8f, -8.2f, -0.8f, 1.6f, 8.2f, 1.6f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, 6.4f, 32.0f, -1.3494818f, 0.0f, 3.1415927f));
        // This 3 by 3 by 1 part sits on the body at z −12, the same z as the neck pivot, and at y
        // −6, one unit higher than the neck's −5.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(117, 89).addBox(-1.5f, -1.5f, -0.9f, 3.0f, 3.0f, 1.0f, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.offsetAndRotation(0.0f, -6.0f, -12.0f, 0.0f, 0.0f, 0.0f));
        // The layer declares a 1024 by 1024 texture. The texOffs origins in this method are laid
        // out in rows starting at v 1, 39, 62 and 89.
        return LayerDefinition.create(mesh, 1024, 1024);
    }

    /**
     * Private, so the class is reached only through its static factory.
     */
    private DuskDragonGeometry() {
    }
}
