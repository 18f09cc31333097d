/*
 * Builds a fixed mesh of boxes and packs it into a LayerDefinition sized for a 1536 by 1024
 * texture. createLayer is the only entry point; nothing is stored between calls, so each call
 * builds a new definition. Every part hangs, directly or through a chain, under the part named
 * torso, so moving or rotating torso carries all the others with it. Each part is placed only by
 * an offset and rotation relative to its parent's pivot, and chained parts attach at the tip of
 * the box before them.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Generated-style Java LayerDefinition for the corrupt Wheel of Fortune.
 */
public final class CorruptWheelOfFortuneGeometry {
    /**
     * Private and empty, so the class cannot be instantiated; the layer is obtained only through
     * the static factory.
     */
    private CorruptWheelOfFortuneGeometry() {
    }

    /**
     * Builds the part tree top-down: each addOrReplaceChild returns the new child so later parts
     * can attach to it, and a second child with the same name under the same parent would replace
     * the first. Box corners passed to addBox are relative to the part's own pivot, while PartPose
     * offsets are relative to the parent's pivot, with rotations in radians.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Torso pivot is 11 units below the model origin; its main 8x12x6 box spans y -11 to 1 and
        // z -3 to 3, and the 2x8x1 strip sits at z -4, directly against that box's front face.
        PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(780, 524).addBox(-4.0F, -11.0F, -3.0F, 8.0F, 12.0F, 6.0F).texOffs(804, 554).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(960, 576).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Head pivot is 12 above the torso pivot, so the 8x8x7 head box starts at z -4 and sits on
        // top of the torso; it is rolled 0.0872664626 rad (5 degrees) about z.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(780, 524).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(960, 548).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.0872664626F));
        // Three boxes centred on the pivot in x and y, each thinner layer placed further forward:
        // plate at z -0.5..0.5, 1.62 square at -1.0..-0.35, slit at -1.15..-0.85, so the front
        // layers show over the back ones. The pivot at z -4.2 is 0.2 in front of the head box's
        // front face.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(960, 548).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(896, 714).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // Pivot 6 left of the torso centre at y -9, rolled +0.2094395070 rad (12 degrees). Upper
        // box covers y 0..9, lower y 8..17 overlapping by 1, and three thin boxes start at y 16
        // with lengths 5, 5.5 and 6, so their tips end at 21, 21.5 and 22.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(780, 524).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(960, 548).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(960, 576).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(960, 520).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(960, 548).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.2094395070F));
        // Leg pivot at x -2.5, y 1, the bottom of the torso's main box; the three boxes stack down
        // to y 12, and the last one reaches forward to z -3.5.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(828, 584).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(780, 524).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(960, 548).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Mirror of left_arm: x offset and roll are negated and box shapes are identical, only
        // texture offsets differ, so a shape change to one arm must be repeated here to keep the
        // two symmetric.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(828, 584).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(960, 520).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(960, 548).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(960, 576).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(960, 520).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.2094395070F));
        // Mirror of left_leg at x 2.5 with the same box shapes.
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(804, 554).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(828, 584).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(960, 520).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Pivot at z 3 is the torso's back face, so the box spanning z 0..3 from it lies entirely
        // behind the torso, from z 3 to 6.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // Pivot at the torso's front face z -4; the box spans z -4.2 to -2.2 in torso space, so
        // most of it overlaps the torso.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(852, 708).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // The box runs from y -6.7082039325 up to 0, extending from the pivot by its own length;
        // fate_coil_1 is offset by exactly that length so it pivots at this segment's tip, and
        // changing the length means updating both numbers.
        PartDefinition bone_fate_coil_0 = bone_torso.addOrReplaceChild("fate_coil_0", CubeListBuilder.create().texOffs(960, 520).addBox(-0.8F, -6.7082039325F, -0.8F, 1.6F, 6.7082039325F, 1.6F), PartPose.offsetAndRotation(2.0F, 1.0F, 3.0F, -0.3027459500F, 0.0F, 2.2455373428F));
        bone_fate_coil_0.addOrReplaceChild("fate_coil_1", CubeListBuilder.create().texOffs(960, 548).addBox(-0.575F, -6.7823300648F, -0.575F, 1.15F, 6.7823300648F, 1.15F), PartPose.offsetAndRotation(-0.0F, -6.7082039325F, 0.0F, 0.0826287660F, 0.2958200107F, -1.7916305256F));
        // Empty cube list: this part is only a pivot with no geometry, so rotating it turns all
        // twenty ribs together around (0, -9, 4) in torso space.
        PartDefinition bone_fate_wheel = bone_torso.addOrReplaceChild("fate_wheel", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -9.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        // Ribs sit every 18 degrees on a radius-16 circle in the xy plane: rib k uses angle t =
        // k*pi/10, offset (16 cos t, -16 sin t) and zRot -t. For rib_1, t = 0.3141592653 gives
        // 16*0.951057 = 15.216905 and -16*0.309017 = -4.944272. Adding a rib means recomputing
        // every offset and angle; texture offsets cycle through three regions.
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_0", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(16.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_1", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(15.216905F, -4.944272F, 0.0F, 0.0F, 0.0F, -0.3141592653F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_2", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(12.944272F, -9.404564F, 0.0F, 0.0F, 0.0F, -0.6283185307F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_3", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(9.404564F, -12.944272F, 0.0F, 0.0F, 0.0F, -0.9424777961F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_4", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(4.944272F, -15.216905F, 0.0F, 0.0F, 0.0F, -1.2566370614F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_5", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -16.0F, 0.0F, 0.0F, 0.0F, -1.5707963268F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_6", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-4.944272F, -15.216905F, 0.0F, 0.0F, 0.0F, -1.8849555922F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_7", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-9.404564F, -12.944272F, 0.0F, 0.0F, 0.0F, -2.1991148576F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_8", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-12.944272F, -9.404564F, 0.0F, 0.0F, 0.0F, -2.5132741229F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_9", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-15.216905F, -4.944272F, 0.0F, 0.0F, 0.0F, -2.8274333883F));
        // At t = pi the offset is (-16, 0); -0.0F equals 0.0F here.
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_10", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-16.0F, -0.0F, 0.0F, 0.0F, 0.0F, -3.1415926536F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_11", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-15.216905F, 4.944272F, 0.0F, 0.0F, 0.0F, -3.4557519189F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_12", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-12.944272F, 9.404564F, 0.0F, 0.0F, 0.0F, -3.7699111843F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_13", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-9.404564F, 12.944272F, 0.0F, 0.0F, 0.0F, -4.0840704497F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_14", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-4.944272F, 15.216905F, 0.0F, 0.0F, 0.0F, -4.3982297150F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_15", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-0.0F, 16.0F, 0.0F, 0.0F, 0.0F, -4.7123889804F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_16", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(4.944272F, 15.216905F, 0.0F, 0.0F, 0.0F, -5.0265482458F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_17", CubeListBuilder.create().texOffs(960, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(9.404564F, 12.944272F, 0.0F, 0.0F, 0.0F, -5.3407075111F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_18", CubeListBuilder.create().texOffs(960, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(12.944272F, 9.404564F, 0.0F, 0.0F, 0.0F, -5.6548667765F));
        bone_fate_wheel.addOrReplaceChild("fate_wheel_rib_19", CubeListBuilder.create().texOffs(960, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(15.216905F, 4.944272F, 0.0F, 0.0F, 0.0F, -5.9690260418F));
        // Five copies of the brow_eye shape with every dimension scaled by the same factor
        // (1.82/2.52, about 0.72, as in 1.62*0.72 = 1.17), placed 4 apart along x from -8 to 8 at
        // y -22 and z -2.
        bone_torso.addOrReplaceChild("fate_eye_0", CubeListBuilder.create().texOffs(960, 548).addBox(-0.91F, -0.91F, -0.5F, 1.82F, 1.82F, 1.0F).texOffs(896, 714).addBox(-0.585F, -0.585F, -1.0F, 1.17F, 1.17F, 0.65F).texOffs(268, 16).addBox(-0.169F, -0.416F, -1.15F, 0.338F, 0.832F, 0.3F), PartPose.offsetAndRotation(-8.0F, -22.0F, -2.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("fate_eye_1", CubeListBuilder.create().texOffs(960, 548).addBox(-0.91F, -0.91F, -0.5F, 1.82F, 1.82F, 1.0F).texOffs(896, 714).addBox(-0.585F, -0.585F, -1.0F, 1.17F, 1.17F, 0.65F).texOffs(268, 16).addBox(-0.169F, -0.416F, -1.15F, 0.338F, 0.832F, 0.3F), PartPose.offsetAndRotation(-4.0F, -22.0F, -2.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("fate_eye_2", CubeListBuilder.create().texOffs(960, 548).addBox(-0.91F, -0.91F, -0.5F, 1.82F, 1.82F, 1.0F).texOffs(896, 714).addBox(-0.585F, -0.585F, -1.0F, 1.17F, 1.17F, 0.65F).texOffs(268, 16).addBox(-0.169F, -0.416F, -1.15F, 0.338F, 0.832F, 0.3F), PartPose.offsetAndRotation(0.0F, -22.0F, -2.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("fate_eye_3", CubeListBuilder.create().texOffs(960, 548).addBox(-0.91F, -0.91F, -0.5F, 1.82F, 1.82F, 1.0F).texOffs(896, 714).addBox(-0.585F, -0.585F, -1.0F, 1.17F, 1.17F, 0.65F).texOffs(268, 16).addBox(-0.169F, -0.416F, -1.15F, 0.338F, 0.832F, 0.3F), PartPose.offsetAndRotation(4.0F, -22.0F, -2.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("fate_eye_4", CubeListBuilder.create().texOffs(960, 548).addBox(-0.91F, -0.91F, -0.5F, 1.82F, 1.82F, 1.0F).texOffs(896, 714).addBox(-0.585F, -0.585F, -1.0F, 1.17F, 1.17F, 0.65F).texOffs(268, 16).addBox(-0.169F, -0.416F, -1.15F, 0.338F, 0.832F, 0.3F), PartPose.offsetAndRotation(8.0F, -22.0F, -2.0F, 0.0F, 0.0F, 0.0F));
        // Six-segment chain built like the coil: each child's y offset equals its parent's box
        // length, so joints meet tip to tip. Widths shrink by 0.45 per segment (3, 2.55, 2.1,
        // 1.65, 1.2, 0.75). Rotations accumulate down the chain, so changing one segment's angle
        // moves every segment after it.
        PartDefinition bone_ouroboros_0 = bone_torso.addOrReplaceChild("ouroboros_0", CubeListBuilder.create().texOffs(804, 554).addBox(-1.5F, -10.6770777702F, -1.5F, 3.0F, 10.6770777702F, 3.0F), PartPose.offsetAndRotation(0.0F, 1.0F, 2.0F, -0.0937960502F, 0.0F, -2.2896263597F));
        PartDefinition bone_ouroboros_1 = bone_ouroboros_0.addOrReplaceChild("ouroboros_1", CubeListBuilder.create().texOffs(828, 584).addBox(-1.275F, -7.6811456977F, -1.275F, 2.55F, 7.6811456977F, 2.55F), PartPose.offsetAndRotation(0.0F, -10.6770777702F, 0.0F, -0.0899117807F, -0.0845541259F, 1.1220019983F));
        PartDefinition bone_ouroboros_2 = bone_ouroboros_1.addOrReplaceChild("ouroboros_2", CubeListBuilder.create().texOffs(780, 524).addBox(-1.05F, -15.0332971363F, -1.05F, 2.1F, 15.0332971363F, 2.1F), PartPose.offsetAndRotation(0.0F, -7.6811456977F, 0.0F, 0.0595671710F, -0.1162477356F, 1.0958692281F));
        PartDefinition bone_ouroboros_3 = bone_ouroboros_2.addOrReplaceChild("ouroboros_3", CubeListBuilder.create().texOffs(804, 554).addBox(-0.825F, -10.8627813173F, -0.825F, 1.65F, 10.8627813173F, 1.65F), PartPose.offsetAndRotation(0.0F, -15.0332971363F, 0.0F, 0.0921879809F, 0.0F, 0.6545707572F));
        PartDefinition bone_ouroboros_4 = bone_ouroboros_3.addOrReplaceChild("ouroboros_4", CubeListBuilder.create().texOffs(828, 584).addBox(-0.6F, -10.2469510267F, -0.6F, 1.2F, 10.2469510267F, 1.2F), PartPose.offsetAndRotation(0.0F, -10.8627813173F, 0.0F, 0.0324664236F, 0.0651405074F, 0.7832704615F));
        bone_ouroboros_4.addOrReplaceChild("ouroboros_5", CubeListBuilder.create().texOffs(780, 524).addBox(-0.375F, -9.4868330058F, -0.375F, 0.75F, 9.4868330058F, 0.75F), PartPose.offsetAndRotation(-0.0F, -10.2469510267F, 0.0F, 0.3682842270F, 0.0712558174F, 0.8152572730F));
        // UVs are derived by dividing the texOffs pixel positions by these dimensions, so they
        // must match the layout of the texture this layer is drawn with.
        return LayerDefinition.create(mesh, 1536, 1024);
    }

}
