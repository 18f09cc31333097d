/*
 * Builds the bone hierarchy and textured boxes for a humanoid giant model and returns them with a
 * 1024×1024 texture size as a LayerDefinition. Each part is attached to a parent PartDefinition,
 * so its pose offset and rotation are relative to that parent and all of its descendants move with
 * it. Root carries body, and body carries the legs, arms, head, chest trims, focus and cape. Each
 * arm chains down through forearm and hand to fingers, thumb and a held item. A child can only be
 * added once its parent's definition exists, which fixes the order of the statements.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only a static factory; the private constructor at the bottom stops the class from being
 * instantiated.
 */
public final class TwilightGiantGeometry {
    /**
     * Builds a fresh mesh on every call from hard-coded numbers. Any code that looks up the baked
     * parts by name has to be kept in step with the part names used here.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // The empty root is offset 24 units. Model-space y grows downward, so children use
        // negative y to rise above it.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.00F, 24.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // Body pivot lands at y = 24 − 34 = −10. Its boxes span y from −25.5 at the top slab down
        // to +3.5 at the bottom of the last two boxes, which mirror each other across x
        // (−8.4..−3.4 and 3.4..8.4). The trailing 0.50F pair on every addBox is the texture scale;
        // it multiplies the 1024 texture size when UVs are computed, so offsets and faces are laid
        // out as on a 512-unit grid.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-6.50F, -6.00F, -4.50F, 13.00F, 8.00F, 9.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(47, 1).addBox(-5.50F, -11.00F, -4.00F, 11.00F, 8.00F, 8.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(87, 1).addBox(-9.50F, -23.50F, -5.50F, 19.00F, 15.00F, 11.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(149, 1).addBox(-6.50F, -25.50F, -5.00F, 13.00F, 3.00F, 10.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(203, 1).addBox(-8.40F, -5.50F, -5.25F, 5.00F, 9.00F, 3.30F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(19, 29).addBox(3.40F, -5.50F, -5.25F, 5.00F, 9.00F, 3.30F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, -34.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // The trim box runs from −13.7437 up to 0, so it rises from a pivot at its lower end. The
        // −0.5092 rad (about 29°) z rotation tilts it, and chest_trim_left uses +0.5092 at x = +1
        // so the pair splays symmetrically. At z −5.8 the pair sits in front of the chest box face
        // at −5.5.
        bone_body.addOrReplaceChild("chest_trim_right", CubeListBuilder.create().texOffs(197, 1).addBox(-0.45F, -13.7437F, -0.45F, 0.90F, 13.7437F, 0.90F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-1.00F, -10.00F, -5.80F, 0.00F, 0.00F, -0.50921863F));
        // Leg pivot is at y = −10 + 1 = −9. With no rotation on this chain, shin_right's pivot
        // lands 14 lower at y = 5, and its last box (14.4..18.4) reaches y = 23.4, just above the
        // root's 24.
        PartDefinition bone_leg_right = bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create().texOffs(222, 1).addBox(-3.25F, 0.00F, -3.60F, 6.50F, 14.00F, 7.20F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-4.00F, 1.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // The first shin box (−2..2) straddles the knee pivot, and the last box extends forward to
        // z −7.5.
        bone_leg_right.addOrReplaceChild("shin_right", CubeListBuilder.create().texOffs(252, 1).addBox(-3.50F, -2.00F, -4.80F, 7.00F, 4.00F, 4.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(276, 1).addBox(-2.85F, 1.00F, -3.20F, 5.70F, 14.00F, 6.40F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(303, 1).addBox(-3.50F, 14.40F, -7.50F, 7.00F, 4.00F, 11.00F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, 14.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // Shoulder pivot sits at x −10.5, just outside the chest box edge at −9.5, and is rolled
        // 0.0873 rad (5°) about z. arm_left negates that x and roll and reflects the box x ranges
        // (−5.35..2.95 here, −2.95..5.35 there).
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(341, 1).addBox(-5.35F, -3.00F, -5.50F, 8.30F, 6.00F, 11.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(382, 1).addBox(-5.90F, 2.05F, -5.60F, 8.40F, 1.10F, 11.20F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(424, 1).addBox(-4.30F, 2.20F, -3.10F, 5.60F, 10.00F, 6.20F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-10.50F, -21.00F, 0.00F, 0.00F, 0.00F, 0.08726646F));
        // The forearm hangs 13 below the shoulder and is pitched 0.1396 rad (8°) about x. That
        // pitch also carries the hand, fingers, thumb and sword beneath it.
        PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(450, 1).addBox(-3.10F, 1.00F, -3.40F, 6.20F, 12.00F, 6.80F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-1.50F, 13.00F, 0.00F, 0.13962634F, 0.00F, 0.00F));
        PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(478, 1).addBox(-1.86F, -0.31F, -0.93F, 3.72F, 3.72F, 1.86F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, 13.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // The four fingers sit 1.0075 apart in x (−1.51125, −0.50375, 0.50375, 1.51125). They curl
        // more from first to last, with x rotations of 8°, 13°, 18° and 23°, and fan at 9°, 3°,
        // −3° and −9° about z. Each box is centred on its pivot in x to within 0.0001.
        bone_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create().texOffs(492, 1).addBox(-0.37205F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-1.51125F, 3.10F, 0.00F, -0.13962634F, 0.00F, 0.15707964F));
        bone_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create().texOffs(498, 1).addBox(-0.37205F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-0.50375F, 3.10F, 0.00F, -0.2268928F, 0.00F, 0.05235988F));
        bone_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create().texOffs(504, 1).addBox(-0.37195F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.50375F, 3.10F, 0.00F, -0.31415927F, 0.00F, -0.05235988F));
        bone_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create().texOffs(1, 29).addBox(-0.37195F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(1.51125F, 3.10F, 0.00F, -0.40142572F, 0.00F, -0.15707964F));
        // The thumb box extends upward from its pivot, and the −2.678 rad (about 153°) z rotation
        // nearly turns it over. thumb_left negates both this x offset and this rotation.
        bone_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(7, 29).addBox(-0.465F, -3.1538F, -0.465F, 0.93F, 3.1538F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-1.705F, 0.775F, 0.00F, 0.14798146F, 0.00F, -2.6779451F));
        // Parented to the hand, so the sword follows forearm pitch and hand pose. Its boxes are a
        // 9-long piece centred on the pivot, a 9-wide cross piece at y 3.25..4.75, and a 21-long
        // flat piece from 4.5 to 25.5. A 0.3-deep strip sits 0.25 in front of that flat piece (z
        // −0.95 against −0.7).
        bone_hand_right.addOrReplaceChild("sword", CubeListBuilder.create().texOffs(1, 53).addBox(-0.75F, -4.50F, -0.75F, 1.50F, 9.00F, 1.50F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(9, 53).addBox(-4.50F, 3.25F, -1.10F, 9.00F, 1.50F, 2.20F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(34, 53).addBox(-2.40F, 4.50F, -0.70F, 4.80F, 21.00F, 1.40F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(49, 53).addBox(-0.40F, 5.00F, -0.95F, 0.80F, 20.00F, 0.30F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, 3.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        bone_body.addOrReplaceChild("chest_trim_left", CubeListBuilder.create().texOffs(13, 29).addBox(-0.45F, -13.7437F, -0.45F, 0.90F, 13.7437F, 0.90F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(1.00F, -10.00F, -5.80F, 0.00F, 0.00F, 0.50921863F));
        // Placed at x +4 with the same box as leg_right; the box is symmetric about x
        // (−3.25..3.25), so it needs no reflection.
        PartDefinition bone_leg_left = bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create().texOffs(38, 29).addBox(-3.25F, 0.00F, -3.60F, 6.50F, 14.00F, 7.20F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(4.00F, 1.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        bone_leg_left.addOrReplaceChild("shin_left", CubeListBuilder.create().texOffs(68, 29).addBox(-3.50F, -2.00F, -4.80F, 7.00F, 4.00F, 4.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(92, 29).addBox(-2.85F, 1.00F, -3.20F, 5.70F, 14.00F, 6.40F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(119, 29).addBox(-3.50F, 14.40F, -7.50F, 7.00F, 4.00F, 11.00F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, 14.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(157, 29).addBox(-2.95F, -3.00F, -5.50F, 8.30F, 6.00F, 11.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(198, 29).addBox(-2.50F, 2.05F, -5.60F, 8.40F, 1.10F, 11.20F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(240, 29).addBox(-1.30F, 2.20F, -3.10F, 5.60F, 10.00F, 6.20F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(10.50F, -21.00F, 0.00F, 0.00F, 0.00F, -0.08726646F));
        PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(266, 29).addBox(-3.10F, 1.00F, -3.40F, 6.20F, 12.00F, 6.80F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(1.50F, 13.00F, 0.00F, 0.13962634F, 0.00F, 0.00F));
        PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(294, 29).addBox(-1.86F, -0.31F, -0.93F, 3.72F, 3.72F, 1.86F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, 13.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // Copies the right hand's finger offsets and rotations value for value; only the texture
        // offsets differ.
        bone_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create().texOffs(308, 29).addBox(-0.37205F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-1.51125F, 3.10F, 0.00F, -0.13962634F, 0.00F, 0.15707964F));
        bone_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create().texOffs(314, 29).addBox(-0.37205F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-0.50375F, 3.10F, 0.00F, -0.2268928F, 0.00F, 0.05235988F));
        bone_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create().texOffs(320, 29).addBox(-0.37195F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.50375F, 3.10F, 0.00F, -0.31415927F, 0.00F, -0.05235988F));
        bone_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create().texOffs(326, 29).addBox(-0.37195F, -0.155F, -0.465F, 0.744F, 3.41F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(1.51125F, 3.10F, 0.00F, -0.40142572F, 0.00F, -0.15707964F));
        bone_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(332, 29).addBox(-0.465F, -3.1538F, -0.465F, 0.93F, 3.1538F, 0.93F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(1.705F, 0.775F, 0.00F, 0.14798146F, 0.00F, 2.6779451F));
        // The shield hangs from the forearm rather than the hand, so hand pose does not move it.
        // It sits 6 down and at z −3, rolled 0.1396 rad (8°) about z. Four thin boxes edge the
        // 15×24 face: sides at x −7.5..−6.5 and 6.5..7.5, top at y −11.6..−10.4 and bottom at
        // 12.4..13.6. A 5×7 block stands in front at z −3.5.
        bone_forearm_left.addOrReplaceChild("shield", CubeListBuilder.create().texOffs(54, 53).addBox(-7.50F, -11.00F, -2.35F, 15.00F, 24.00F, 2.70F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(92, 53).addBox(-2.50F, -2.50F, -3.50F, 5.00F, 7.00F, 1.40F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(107, 53).addBox(-7.50F, -11.00F, -3.00F, 1.00F, 24.00F, 3.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(117, 53).addBox(6.50F, -11.00F, -3.00F, 1.00F, 24.00F, 3.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(127, 53).addBox(-7.50F, -11.60F, -3.00F, 15.00F, 1.20F, 3.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(165, 53).addBox(-7.50F, 12.40F, -3.00F, 15.00F, 1.20F, 3.00F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, 6.00F, -3.00F, 0.00F, 0.00F, 0.13962634F));
        // Head pivot is 26 above the body pivot, at y −36 overall. The 6×4×6 box straddles the
        // pivot, and the 11.5×10.5×10 box above it forms most of the head. Three thin boxes step
        // forward on the face to z −6.25, and a 2×5×6 box rises to y −14.5.
        PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(338, 29).addBox(-3.00F, -2.00F, -3.00F, 6.00F, 4.00F, 6.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(364, 29).addBox(-5.75F, -10.25F, -5.00F, 11.50F, 10.50F, 10.00F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(409, 29).addBox(-4.50F, -8.00F, -5.70F, 9.00F, 8.00F, 1.40F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(432, 29).addBox(-4.00F, -6.45F, -6.10F, 8.00F, 0.90F, 0.40F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(451, 29).addBox(-3.25F, -6.225F, -6.25F, 6.50F, 0.45F, 0.20F, CubeDeformation.NONE, 0.50F, 0.50F).texOffs(483, 29).addBox(-1.00F, -14.50F, -2.00F, 2.00F, 5.00F, 6.00F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, -26.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // Both prongs rise from pivots at x ±4.6, y −8.5. They share an x rotation of −0.3414 rad
        // (about 19.6°) and have opposite 0.2148 rad (about 12.3°) z rolls.
        bone_head.addOrReplaceChild("crown_prong_right", CubeListBuilder.create().texOffs(467, 29).addBox(-0.75F, -5.9741F, -0.75F, 1.50F, 5.9741F, 1.50F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(-4.60F, -8.50F, 0.00F, -0.34136948F, 0.00F, -0.2148154F));
        bone_head.addOrReplaceChild("crown_prong_left", CubeListBuilder.create().texOffs(475, 29).addBox(-0.75F, -5.9741F, -0.75F, 1.50F, 5.9741F, 1.50F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(4.60F, -8.50F, 0.00F, -0.34136948F, 0.00F, 0.2148154F));
        // The 1-deep focus box spans z −6.7..−5.7, in front of the chest box face at −5.5.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(501, 29).addBox(-1.75F, -2.50F, -0.70F, 3.50F, 5.00F, 1.00F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, -17.00F, -6.00F, 0.00F, 0.00F, 0.00F));
        // The cape pivot is just behind the chest box (z 5.8 against its back at 5.5), tilted
        // 0.0873 rad (5°) about x. The sheet starts 0.5 below the pivot, so unrotated it would end
        // at y −23 + 0.5 + 35 = 12.5 relative to the body.
        bone_body.addOrReplaceChild("cape", CubeListBuilder.create().texOffs(203, 53).addBox(-9.00F, 0.50F, 0.00F, 18.00F, 35.00F, 1.00F, CubeDeformation.NONE, 0.50F, 0.50F), PartPose.offsetAndRotation(0.00F, -23.00F, 5.80F, 0.08726646F, 0.00F, 0.00F));

        // UVs are computed against this 1024×1024 size, scaled by the 0.5 texture scale. The
        // offsets above use three rows of it, at v = 1, 29 and 53.
        return LayerDefinition.create(mesh, 1024, 1024);
    }

    /**
     * Private, so the class serves only as a holder for createLayer.
     */
    private TwilightGiantGeometry() {}
}
