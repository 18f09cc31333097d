/*
 * Builds the layer for a jointed model made only of boxes: one root, a body, and under it a neck
 * carrying head and jaw, four legs each ending in a shin with three claws, two wing groups, a tail
 * with five segments and four spikes, and a small focus part. createLayer is the only entry point
 * and keeps no state between calls. Every value is a literal, and the tree exists only inside the
 * returned LayerDefinition. Order matters only in that a parent must be created first, because
 * children are added through the PartDefinition its call returns. Several parts that look like
 * chains (horn tips, wing bones, tail segments) are siblings placed by hand where another part
 * ends, so their pivots depend on each other's sizes and angles.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Has no fields, so repeated calls to createLayer share nothing and each call gets its own tree.
 */
public final class AncientDuskDragonGeometry {
  /**
   * Builds a new mesh on every call. addOrReplaceChild with a name already used under the same
   * parent replaces that part, so names must stay unique per parent.
   */
  public static LayerDefinition createLayer() {
    // Every part added below ends up in this mesh, which is passed whole to LayerDefinition.create
    // at the end.
    MeshDefinition mesh = new MeshDefinition();
    // The unnamed top of the tree. Only root is attached to it directly, and every offset below is
    // relative to the part it is added to, not to this node.
    PartDefinition meshRoot = mesh.getRoot();

    // Every other part hangs from root, directly or through body. The y of 24 shifts the whole
    // model down, so body offsets are measured from there.
    PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0F, 24F, 0F, 0F, 0F, 0F));

    // Every box passes texture scales of 0.5. These halve the texture size used when UVs are
    // baked, so texOffs and box footprints are laid out on a 512 by 512 grid stretched over the
    // 1024 texture. A new box must end inside 512. For example, texOffs(501, 94) with a 1.395 by
    // 1.395 footprint spans 2 * (1.395 + 1.395) = 5.58 across and ends at 506.58. The body pivot
    // lands at 24 - 27.9 = -3.9 in y.
    PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-11.625F, -13.175F, -17.825F, 23.25F, 20.15F, 35.65F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(121, 1).addBox(-13.175F, -15.5F, -20.925F, 26.35F, 18.6F, 17.05F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(210, 1).addBox(-9.3F, -6.975F, 4.65F, 18.6F, 15.5F, 18.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(287, 1).addBox(-6.975F, 4.96F, -16.895F, 13.95F, 1.86F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(329, 1).addBox(-6.7425F, 4.96F, -10.695F, 13.485F, 1.86F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(370, 1).addBox(-6.51F, 4.96F, -4.495F, 13.02F, 1.86F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(410, 1).addBox(-6.2775F, 4.96F, 1.705F, 12.555F, 1.86F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(449, 1).addBox(-6.045F, 4.96F, 7.905F, 12.09F, 1.86F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 59).addBox(-5.8125F, 4.96F, 14.105F, 11.625F, 1.86F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(453, 160).addBox(-13.0975F, -11.625F, -14.725F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(478, 160).addBox(-13.0975F, -11.625F, -8.525F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 201).addBox(-13.0975F, -11.625F, -2.325F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(26, 201).addBox(-13.0975F, -11.625F, 3.875F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(89, 201).addBox(9.5325F, -11.625F, -14.725F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(114, 201).addBox(9.5325F, -11.625F, -8.525F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(139, 201).addBox(9.5325F, -11.625F, -2.325F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(164, 201).addBox(9.5325F, -11.625F, 3.875F, 3.565F, 7.75F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -27.9F, 3.1F, 0F, 0F, 0F));

    // The dorsal spikes alternate two shapes. Even indices are 6.9318 long and tilted -0.4636; odd
    // indices are 9.8031 long and tilted -0.3218. Pivots step 6.2 along z from -15.5 to 21.7.
    bone_body.addOrReplaceChild("dorsal_spike_0", CubeListBuilder.create().texOffs(39, 59).addBox(-1.085F, -6.9318F, -1.085F, 2.17F, 6.9318F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, -15.5F, -0.4636476F, 0F, 0F));

    // The two spike lengths are hypotenuses: 6.9318 = sqrt(6.2 * 6.2 + 3.1 * 3.1) and 9.8031 =
    // sqrt(9.3 * 9.3 + 3.1 * 3.1). The tilts are atan(3.1 / 6.2) = 0.4636 and atan(3.1 / 9.3) =
    // 0.3218. So each even spike's end lies 6.2 above its pivot and 3.1 toward +z, and each odd
    // one 9.3 above and 3.1 toward +z.
    bone_body.addOrReplaceChild("dorsal_spike_1", CubeListBuilder.create().texOffs(50, 59).addBox(-1.085F, -9.8031F, -1.085F, 2.17F, 9.8031F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, -9.3F, -0.32175055F, 0F, 0F));

    // Spike texture offsets step 11 in u along row 59. Each spike's footprint is 2 * (2.17 + 2.17)
    // = 8.68 wide, which leaves 2.32 between neighbours.
    bone_body.addOrReplaceChild("dorsal_spike_2", CubeListBuilder.create().texOffs(61, 59).addBox(-1.085F, -6.9318F, -1.085F, 2.17F, 6.9318F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, -3.1F, -0.4636476F, 0F, 0F));

    // The taller spikes reach deepest into their texture row: 2.17 + 9.8031 = 11.97 down from v
    // 59, ending near 70.97, well above the next row at 94.
    bone_body.addOrReplaceChild("dorsal_spike_3", CubeListBuilder.create().texOffs(72, 59).addBox(-1.085F, -9.8031F, -1.085F, 2.17F, 9.8031F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, 3.1F, -0.32175055F, 0F, 0F));

    // Apart from the z offset and texOffs, this line repeats spike_2 and spike_0, so changing the
    // shape of one parity means editing every line of it.
    bone_body.addOrReplaceChild("dorsal_spike_4", CubeListBuilder.create().texOffs(83, 59).addBox(-1.085F, -6.9318F, -1.085F, 2.17F, 6.9318F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, 9.3F, -0.4636476F, 0F, 0F));

    bone_body.addOrReplaceChild("dorsal_spike_5", CubeListBuilder.create().texOffs(94, 59).addBox(-1.085F, -9.8031F, -1.085F, 2.17F, 9.8031F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, 15.5F, -0.32175055F, 0F, 0F));

    // The last spike's end reaches z 21.7 + 3.1 = 24.8 in body space. That is 1.55 past the rear
    // of the third body box, which ends at 4.65 + 18.6 = 23.25.
    bone_body.addOrReplaceChild("dorsal_spike_6", CubeListBuilder.create().texOffs(105, 59).addBox(-1.085F, -6.9318F, -1.085F, 2.17F, 6.9318F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -13.95F, 21.7F, -0.4636476F, 0F, 0F));

    // 0.08726646 is 5 degrees in radians. Head, jaw, horns, crown and jowls all hang below neck,
    // so this tilt and any later neck rotation carry them all. The three thin plates each step
    // 2.635 up and 3.1 forward. In the texture, the neck's first box needs 17.05 + 15.5 = 32.55
    // rows from v 59, ending at 91.55, just under the next row at 94.
    PartDefinition bone_neck = bone_body.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(116, 59).addBox(-6.975F, -9.3F, -13.175F, 13.95F, 15.5F, 17.05F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(180, 59).addBox(-5.425F, -13.175F, -18.6F, 10.85F, 13.95F, 12.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(229, 59).addBox(-4.65F, -2.2475F, -14.725F, 9.3F, 1.395F, 4.65F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(259, 59).addBox(-4.65F, -4.8825F, -17.825F, 9.3F, 1.395F, 4.65F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(289, 59).addBox(-4.65F, -7.5175F, -20.925F, 9.3F, 1.395F, 4.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -7.75F, -18.6F, 0.08726646F, 0F, 0F));

    // The head's boxes mirror each other about x 0 inside this one part, by the same rule as the
    // left parts below. For example, -(-8.525 + 3.41) = 5.115. The four small boxes on each side
    // step 3.565 in z, from -8.2925 to -18.9875. The first box's footprint is 2 * (15.5 + 17.05) =
    // 65.1 wide, so from u 319 it ends at 384.1, before the next box at 387.
    PartDefinition bone_head = bone_neck.addOrReplaceChild("head", CubeListBuilder.create().texOffs(319, 59).addBox(-7.75F, -6.2F, -13.175F, 15.5F, 12.4F, 17.05F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(387, 59).addBox(-5.735F, -1.24F, -23.25F, 11.47F, 7.13F, 15.5F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(443, 59).addBox(-5.0375F, -0.775F, -24.8F, 10.075F, 4.65F, 3.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 94).addBox(-5.8125F, 4.1075F, -22.475F, 11.625F, 1.395F, 13.95F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(116, 94).addBox(-8.525F, -2.945F, -11.7025F, 3.41F, 2.79F, 7.905F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(141, 94).addBox(-8.2925F, -1.24F, -10.3075F, 0.93F, 1.86F, 3.565F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(174, 94).addBox(-5.735F, 4.03F, -8.2925F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(181, 94).addBox(-5.735F, 4.03F, -11.8575F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(188, 94).addBox(-5.735F, 4.03F, -15.4225F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(195, 94).addBox(-5.735F, 4.03F, -18.9875F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(173, 119).addBox(5.115F, -2.945F, -11.7025F, 3.41F, 2.79F, 7.905F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(198, 119).addBox(7.3625F, -1.24F, -10.3075F, 0.93F, 1.86F, 3.565F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(231, 119).addBox(4.805F, 4.03F, -8.2925F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(238, 119).addBox(4.805F, 4.03F, -11.8575F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(245, 119).addBox(4.805F, 4.03F, -15.4225F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(252, 119).addBox(4.805F, 4.03F, -18.9875F, 0.93F, 2.48F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -9.3F, -15.5F, 0F, 0F, 0F));

    // The jaw is its own part under head, so rotating it turns only the jaw, hinged at this pivot.
    // Relative to the pivot its box runs from z -20.15 to -1.55, which is -23.25 to -4.65 in head
    // space.
    bone_head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(55, 94).addBox(-5.27F, -0.155F, -20.15F, 10.54F, 2.48F, 18.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 5.425F, -3.1F, 0F, 0F, 0F));

    // horn_tip_right is a sibling of this horn, placed where this horn ends. (0, -10.5457, 0)
    // under x -0.6285 and z -0.4311 gives about (-3.57, -7.75, 6.2). Added to this pivot, that is
    // (-9.455, -12.4, 4.65). Because the tip is not a child, rotating this horn does not move it.
    bone_head.addOrReplaceChild("horn_base_right", CubeListBuilder.create().texOffs(152, 94).addBox(-1.3175F, -10.5457F, -1.3175F, 2.635F, 10.5457F, 2.635F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.89F, -4.65F, -1.55F, -0.62848204F, 0F, -0.43113875F));

    // The tip's angles differ from the base's: x -1.1503 against -0.6285, and a z of the opposite
    // sign. So the horn bends at the join.
    bone_head.addOrReplaceChild("horn_tip_right", CubeListBuilder.create().texOffs(165, 94).addBox(-0.775F, -8.4897F, -0.775F, 1.55F, 8.4897F, 1.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.455F, -12.4F, 4.65F, -1.150262F, 0F, 0.4636476F));

    // The frill tilts z outward: -0.7727 here turns the upward-built box toward -x, and the left
    // copy's +0.7727 turns it toward +x.
    bone_head.addOrReplaceChild("cheek_frill_right", CubeListBuilder.create().texOffs(202, 94).addBox(-1.0075F, -11.6208F, -1.0075F, 2.015F, 11.6208F, 2.015F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.975F, 3.1F, 1.55F, -0.7300459F, 0F, -0.7727406F));

    // The left base keeps x -0.6285 and flips z to +0.4311, so its end lands at about (3.57,
    // -7.75, 6.2) from its pivot. Added to the pivot, that gives the left tip's pivot: 5.89 + 3.57
    // = 9.46, about 9.455, then -12.4 and 4.65.
    bone_head.addOrReplaceChild("horn_base_left", CubeListBuilder.create().texOffs(209, 119).addBox(-1.3175F, -10.5457F, -1.3175F, 2.635F, 10.5457F, 2.635F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(5.89F, -4.65F, -1.55F, -0.62848204F, 0F, 0.43113875F));

    bone_head.addOrReplaceChild("horn_tip_left", CubeListBuilder.create().texOffs(222, 119).addBox(-0.775F, -8.4897F, -0.775F, 1.55F, 8.4897F, 1.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(9.455F, -12.4F, 4.65F, -1.150262F, 0F, -0.4636476F));

    bone_head.addOrReplaceChild("cheek_frill_left", CubeListBuilder.create().texOffs(259, 119).addBox(-1.0075F, -11.6208F, -1.0075F, 2.015F, 11.6208F, 2.015F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.975F, 3.1F, 1.55F, -0.7300459F, 0F, 0.7727406F));

    // Crown spike lengths are the distances to their ends. Here x -0.6155 then z -0.1419 send the
    // box end to (-1.55, -10.85, 7.75) from the pivot, and sqrt(1.55 * 1.55 + 10.85 * 10.85 + 7.75
    // * 7.75) = 13.4235. The end therefore sits at (-4.65, -15.5, 7.75) in head space.
    bone_head.addOrReplaceChild("elder_crown_right_0", CubeListBuilder.create().texOffs(426, 160).addBox(-0.8525F, -13.4235F, -0.8525F, 1.705F, 13.4235F, 1.705F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.1F, -4.65F, 0F, -0.6154797F, 0F, -0.14189705F));

    // Here the end offset is (-2.79, -12.4, 9.3), and 15.7491 is its length. Pivots move (-1.55,
    // 0, 3.1) per index, while end offsets grow by (-1.24, -1.55, 1.55).
    bone_head.addOrReplaceChild("elder_crown_right_1", CubeListBuilder.create().texOffs(435, 160).addBox(-0.8525F, -15.7491F, -0.8525F, 1.705F, 15.7491F, 1.705F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.65F, -4.65F, 3.1F, -0.6316906F, 0F, -0.22131445F));

    // The third end offset is (-4.03, -13.95, 10.85), of length 18.1263. Length and both angles
    // are derived together from that offset, so changing only one of them moves the end off the
    // pattern.
    bone_head.addOrReplaceChild("elder_crown_right_2", CubeListBuilder.create().texOffs(444, 160).addBox(-0.8525F, -18.1263F, -0.8525F, 1.705F, 18.1263F, 1.705F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.2F, -4.65F, 6.2F, -0.6417209F, 0F, -0.2812322F));

    // Left crown spikes keep the x angles and flip the x offsets and z angles. The first end
    // therefore lands at (4.65, -15.5, 7.75) in head space.
    bone_head.addOrReplaceChild("elder_crown_left_0", CubeListBuilder.create().texOffs(62, 201).addBox(-0.8525F, -13.4235F, -0.8525F, 1.705F, 13.4235F, 1.705F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.1F, -4.65F, 0F, -0.6154797F, 0F, 0.14189705F));

    bone_head.addOrReplaceChild("elder_crown_left_1", CubeListBuilder.create().texOffs(71, 201).addBox(-0.8525F, -15.7491F, -0.8525F, 1.705F, 15.7491F, 1.705F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.65F, -4.65F, 3.1F, -0.6316906F, 0F, 0.22131445F));

    // Left crown texOffs step 9 along row 201 (62, 71, 80). Each footprint is 2 * (1.705 + 1.705)
    // = 6.82 wide.
    bone_head.addOrReplaceChild("elder_crown_left_2", CubeListBuilder.create().texOffs(80, 201).addBox(-0.8525F, -18.1263F, -0.8525F, 1.705F, 18.1263F, 1.705F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.2F, -4.65F, 6.2F, -0.6417209F, 0F, 0.2812322F));

    // The jowls hang from the neck, not from the head, so head rotation does not carry them.
    bone_neck.addOrReplaceChild("elder_jowl_right", CubeListBuilder.create().texOffs(51, 201).addBox(-1.085F, -11.5991F, -1.085F, 2.17F, 11.5991F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.2F, -4.65F, -15.5F, -0.5639426F, 0F, -2.819842F));

    // A z angle of 2.8198, close to pi, turns the upward-built box to point down. After x -0.5639
    // and this z, the box end lands at (3.1, 9.3, 6.2) from the pivot: 9.3 below, 3.1 outward and
    // 6.2 toward +z. 11.5991 is that offset's length. The right jowl's -2.8198 gives (-3.1, 9.3,
    // 6.2).
    bone_neck.addOrReplaceChild("elder_jowl_left", CubeListBuilder.create().texOffs(189, 201).addBox(-1.085F, -11.5991F, -1.085F, 2.17F, 11.5991F, 2.17F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.2F, -4.65F, -15.5F, -0.5639426F, 0F, 2.819842F));

    // Pivot chain in model space: body at y -3.9, this leg at -3.9 - 4.65 = -8.55, and its shin at
    // -8.55 + 12.4 = 3.85.
    PartDefinition bone_foreleg_right = bone_body.addOrReplaceChild("foreleg_right", CubeListBuilder.create().texOffs(213, 94).addBox(-5.115F, -0.775F, -4.2625F, 8.06F, 13.95F, 8.525F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.85F, -4.65F, -12.4F, 0F, 0F, 0F));

    // The upper leg box spans y -0.775 to 13.175, so this pivot at 12.4 lies inside its lower end,
    // and the knob box (y -2.325 to 2.325 about the pivot) covers the joint. 0.13962634 is 8
    // degrees. All three shin boxes are centred on the shin's own x 0.
    PartDefinition bone_foreleg_right_shin = bone_foreleg_right.addOrReplaceChild("foreleg_right_shin", CubeListBuilder.create().texOffs(249, 94).addBox(-3.255F, -2.325F, -3.4875F, 6.51F, 4.65F, 6.975F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(278, 94).addBox(-2.635F, 0F, -2.17F, 5.27F, 17.05F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(303, 94).addBox(-4.495F, 15.81F, -8.525F, 8.99F, 3.72F, 10.85F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.085F, 12.4F, 0F, 0.13962634F, 0F, 0F));

    // After x 1.1835 and z -2.9442, the claw's box end sits at about (-0.31, 1.55, -3.875) from
    // its pivot: 3.875 forward, 1.55 down and 0.31 to the side. From a pivot at z -6.975 the end
    // reaches -10.85, which is 2.325 past the foot box front at -8.525.
    bone_foreleg_right_shin.addOrReplaceChild("foreleg_right_claw_0", CubeListBuilder.create().texOffs(345, 94).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.48F, 17.515F, -6.975F, 1.1834798F, 0F, -2.9441972F));

    // The centre claw's z of pi gives no sideways lean: its end lands at (0, 1.55, -3.875), and
    // 4.1735 is that offset's length. The side claws are 4.185 long, which takes in the extra 0.31
    // sideways.
    bone_foreleg_right_shin.addOrReplaceChild("foreleg_right_claw_1", CubeListBuilder.create().texOffs(353, 94).addBox(-0.6975F, -4.1735F, -0.6975F, 1.395F, 4.1735F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 17.515F, -6.975F, 1.19029F, 0F, 3.1415927F));

    // Mirrors claw_0 within the shin: x 2.48 and z +2.9442 give an end at (0.31, 1.55, -3.875).
    bone_foreleg_right_shin.addOrReplaceChild("foreleg_right_claw_2", CubeListBuilder.create().texOffs(361, 94).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.48F, 17.515F, -6.975F, 1.1834798F, 0F, 2.9441972F));

    // The hind leg pivot is 6.2 lower than the foreleg's (1.55 against -4.65) and 2.325 closer to
    // the centre line. Its upper leg box is identical to the foreleg's.
    PartDefinition bone_hindleg_right = bone_body.addOrReplaceChild("hindleg_right", CubeListBuilder.create().texOffs(369, 94).addBox(-5.115F, -0.775F, -4.2625F, 8.06F, 13.95F, 8.525F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.525F, 1.55F, 15.5F, 0F, 0F, 0F));

    // -0.27925268 is -16 degrees, against +8 on the fore shin. Unrotated, both foot bottoms reach
    // the same model height. Fore: shin pivot 3.85 plus 15.81 + 3.72 = 19.53 gives 23.38. Hind:
    // shin pivot -3.9 + 1.55 + 12.4 = 10.05 plus 9.61 + 3.72 = 13.33 also gives 23.38.
    PartDefinition bone_hindleg_right_shin = bone_hindleg_right.addOrReplaceChild("hindleg_right_shin", CubeListBuilder.create().texOffs(405, 94).addBox(-3.255F, -2.325F, -3.4875F, 6.51F, 4.65F, 6.975F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(434, 94).addBox(-2.635F, 0F, -2.17F, 5.27F, 10.85F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(459, 94).addBox(-4.495F, 9.61F, -8.525F, 8.99F, 3.72F, 10.85F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.085F, 12.4F, 0F, -0.27925268F, 0F, 0F));

    // On both leg pairs the claw pivots sit 1.705 below the top of the foot box. The shorter hind
    // shin (10.85 against 17.05) raises the foot box by 6.2, from 15.81 to 9.61, and the claw
    // pivots move with it, from 17.515 to 11.315.
    bone_hindleg_right_shin.addOrReplaceChild("hindleg_right_claw_0", CubeListBuilder.create().texOffs(501, 94).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.48F, 11.315F, -6.975F, 1.1834798F, 0F, -2.9441972F));

    // The hind claws copy the fore claws' shapes and angles; only the pivot y differs.
    bone_hindleg_right_shin.addOrReplaceChild("hindleg_right_claw_1", CubeListBuilder.create().texOffs(1, 119).addBox(-0.6975F, -4.1735F, -0.6975F, 1.395F, 4.1735F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 11.315F, -6.975F, 1.19029F, 0F, 3.1415927F));

    bone_hindleg_right_shin.addOrReplaceChild("hindleg_right_claw_2", CubeListBuilder.create().texOffs(9, 119).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.48F, 11.315F, -6.975F, 1.1834798F, 0F, 2.9441972F));

    // Sail panels step 6.727 in x while each is 7.4478 wide, so neighbours overlap by 0.7208. Each
    // panel is about 1.302 taller than the one before it.
    PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right", CubeListBuilder.create().texOffs(32, 119).addBox(-10.9314F, -9.765F, 1.7438F, 7.4478F, 20.181F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(51, 119).addBox(-17.6584F, -12.2063F, 1.7438F, 7.4478F, 21.483F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(70, 119).addBox(-24.3854F, -14.6475F, 1.7438F, 7.4478F, 22.785F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(89, 119).addBox(-31.1124F, -17.0887F, 1.7438F, 7.4478F, 24.0869F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(108, 119).addBox(-37.8394F, -19.53F, 1.7438F, 7.4478F, 25.389F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(127, 119).addBox(-44.5664F, -21.9712F, 1.7438F, 7.4478F, 26.691F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.525F, -10.85F, -7.75F, 0F, 0.13962634F, 0.13962634F));

    // wing_upper ends exactly at the pivot shared by wing_fore, the four digits and the claw. Its
    // box end (0, -29.9931, 0), turned by x -0.0517 and z -0.7393, lands at about (-20.18, -22.13,
    // 1.55). Changing its length or angles means moving those six pivots to match.
    bone_wing_right.addOrReplaceChild("wing_upper_right", CubeListBuilder.create().texOffs(17, 119).addBox(-0.6975F, -29.9931F, -0.6975F, 1.395F, 29.9931F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 0F, 0F, -0.05170149F, 0F, -0.73927706F));

    // wing_fore, the digits and the claw are children of wing_right, not of wing_upper. Rotating
    // wing_upper at runtime leaves them where they are, so they meet it only in the rest pose.
    bone_wing_right.addOrReplaceChild("wing_fore_right", CubeListBuilder.create().texOffs(25, 119).addBox(-0.5425F, -28.1841F, -0.5425F, 1.085F, 28.1841F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-20.181F, -22.134F, 1.55F, -0.05502341F, 0F, -1.4315476F));

    // The four digits share the wing_fore pivot and differ only in length and z angle. Angles
    // within about 0.76 of pi turn each upward-built box to point down. This one, 2.9696, sends
    // its end to about (5.76, 33.2) in wing_right's x and y, leaning 5.76 toward the body.
    bone_wing_right.addOrReplaceChild("wing_digit_right_0", CubeListBuilder.create().texOffs(146, 119).addBox(-0.31F, -33.6979F, -0.31F, 0.62F, 33.6979F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-20.181F, -22.134F, 1.55F, 0F, 0F, 2.9696383F));

    // Crossing pi changes the lean: -2.989 sends this end to about (-4.81, 31.25), away from the
    // body.
    bone_wing_right.addOrReplaceChild("wing_digit_right_1", CubeListBuilder.create().texOffs(151, 119).addBox(-0.31F, -31.6154F, -0.31F, 0.62F, 31.6154F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-20.181F, -22.134F, 1.55F, 0F, 0F, -2.989018F));

    // -2.6582 gives about (-15.38, 29.29). Each further digit leans farther out.
    bone_wing_right.addOrReplaceChild("wing_digit_right_2", CubeListBuilder.create().texOffs(156, 119).addBox(-0.31F, -33.0851F, -0.31F, 0.62F, 33.0851F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-20.181F, -22.134F, 1.55F, 0F, 0F, -2.6582494F));

    // This end lands near (-25.96, 27.33). The texture footprint is 0.62 + 37.694 = 38.314 tall,
    // so from v 119 it ends at 157.314, just above the row at 160. A longer digit at this offset
    // would run into that row.
    bone_wing_right.addOrReplaceChild("wing_digit_right_3", CubeListBuilder.create().texOffs(161, 119).addBox(-0.31F, -37.694F, -0.31F, 0.62F, 37.694F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-20.181F, -22.134F, 1.55F, 0F, 0F, -2.3823664F));

    // Unlike the digits, the claw points up. x 0.1518 and z -0.4089 put its end at (-2.015, -4.65,
    // -0.775), and 5.1268 is that offset's length.
    bone_wing_right.addOrReplaceChild("wing_claw_right", CubeListBuilder.create().texOffs(166, 119).addBox(-0.5425F, -5.1268F, -0.5425F, 1.085F, 5.1268F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-20.181F, -22.134F, 1.55F, 0.15175027F, 0F, -0.40890783F));

    // Left parts mirror right parts. X offsets and y/z rotations change sign, and a box's minimum
    // x becomes -(right minimum x + width); for the foreleg, -(-5.115 + 8.06) = -2.945. Editing
    // one side without the other breaks the symmetry.
    PartDefinition bone_foreleg_left = bone_body.addOrReplaceChild("foreleg_left", CubeListBuilder.create().texOffs(270, 119).addBox(-2.945F, -0.775F, -4.2625F, 8.06F, 13.95F, 8.525F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(10.85F, -4.65F, -12.4F, 0F, 0F, 0F));

    // The left shin boxes equal the right shin's because they are already centred on x 0. Only the
    // pivot x, 1.085, is mirrored.
    PartDefinition bone_foreleg_left_shin = bone_foreleg_left.addOrReplaceChild("foreleg_left_shin", CubeListBuilder.create().texOffs(306, 119).addBox(-3.255F, -2.325F, -3.4875F, 6.51F, 4.65F, 6.975F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(335, 119).addBox(-2.635F, 0F, -2.17F, 5.27F, 17.05F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(360, 119).addBox(-4.495F, 15.81F, -8.525F, 8.99F, 3.72F, 10.85F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.085F, 12.4F, 0F, 0.13962634F, 0F, 0F));

    // The left claws reuse the right claws' x pivots and z angles unchanged. Mirroring maps
    // claw_0's (-2.48, -2.9442) onto claw_2's (2.48, 2.9442), so the trio already matches itself.
    bone_foreleg_left_shin.addOrReplaceChild("foreleg_left_claw_0", CubeListBuilder.create().texOffs(402, 119).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.48F, 17.515F, -6.975F, 1.1834798F, 0F, -2.9441972F));

    bone_foreleg_left_shin.addOrReplaceChild("foreleg_left_claw_1", CubeListBuilder.create().texOffs(410, 119).addBox(-0.6975F, -4.1735F, -0.6975F, 1.395F, 4.1735F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 17.515F, -6.975F, 1.19029F, 0F, 3.1415927F));

    bone_foreleg_left_shin.addOrReplaceChild("foreleg_left_claw_2", CubeListBuilder.create().texOffs(418, 119).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.48F, 17.515F, -6.975F, 1.1834798F, 0F, 2.9441972F));

    PartDefinition bone_hindleg_left = bone_body.addOrReplaceChild("hindleg_left", CubeListBuilder.create().texOffs(426, 119).addBox(-2.945F, -0.775F, -4.2625F, 8.06F, 13.95F, 8.525F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.525F, 1.55F, 15.5F, 0F, 0F, 0F));

    // The hind shin rotation stays -0.2793 on the left because x angles keep their sign in the
    // mirror.
    PartDefinition bone_hindleg_left_shin = bone_hindleg_left.addOrReplaceChild("hindleg_left_shin", CubeListBuilder.create().texOffs(462, 119).addBox(-3.255F, -2.325F, -3.4875F, 6.51F, 4.65F, 6.975F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 160).addBox(-2.635F, 0F, -2.17F, 5.27F, 10.85F, 5.89F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(26, 160).addBox(-4.495F, 9.61F, -8.525F, 8.99F, 3.72F, 10.85F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.085F, 12.4F, 0F, -0.27925268F, 0F, 0F));

    bone_hindleg_left_shin.addOrReplaceChild("hindleg_left_claw_0", CubeListBuilder.create().texOffs(68, 160).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.48F, 11.315F, -6.975F, 1.1834798F, 0F, -2.9441972F));

    bone_hindleg_left_shin.addOrReplaceChild("hindleg_left_claw_1", CubeListBuilder.create().texOffs(76, 160).addBox(-0.6975F, -4.1735F, -0.6975F, 1.395F, 4.1735F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 11.315F, -6.975F, 1.19029F, 0F, 3.1415927F));

    bone_hindleg_left_shin.addOrReplaceChild("hindleg_left_claw_2", CubeListBuilder.create().texOffs(84, 160).addBox(-0.6975F, -4.185F, -0.6975F, 1.395F, 4.185F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.48F, 11.315F, -6.975F, 1.1834798F, 0F, 2.9441972F));

    // Panel minimum x values mirror the right sail, for example -(-10.9314 + 7.4478) = 3.4836.
    // Both wing angles flip to -0.1396.
    PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left", CubeListBuilder.create().texOffs(107, 160).addBox(3.4836F, -9.765F, 1.7438F, 7.4478F, 20.181F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(126, 160).addBox(10.2106F, -12.2063F, 1.7438F, 7.4478F, 21.483F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(145, 160).addBox(16.9376F, -14.6475F, 1.7438F, 7.4478F, 22.785F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(164, 160).addBox(23.6646F, -17.0887F, 1.7438F, 7.4478F, 24.0869F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(183, 160).addBox(30.3916F, -19.53F, 1.7438F, 7.4478F, 25.389F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(202, 160).addBox(37.1186F, -21.9712F, 1.7438F, 7.4478F, 26.691F, 0.6974F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.525F, -10.85F, -7.75F, 0F, -0.13962634F, -0.13962634F));

    // The x angle keeps its sign and z flips, so the upper bone ends at about (20.18, -22.13,
    // 1.55). That point is the shared pivot of the six left parts that follow.
    bone_wing_left.addOrReplaceChild("wing_upper_left", CubeListBuilder.create().texOffs(92, 160).addBox(-0.6975F, -29.9931F, -0.6975F, 1.395F, 29.9931F, 1.395F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 0F, 0F, -0.05170149F, 0F, 0.73927706F));

    bone_wing_left.addOrReplaceChild("wing_fore_left", CubeListBuilder.create().texOffs(100, 160).addBox(-0.5425F, -28.1841F, -0.5425F, 1.085F, 28.1841F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(20.181F, -22.134F, 1.55F, -0.05502341F, 0F, 1.4315476F));

    // The digit z angles are the right side's with the sign flipped. So this digit leans 5.76
    // toward the body (-x), and the rest lean out toward +x.
    bone_wing_left.addOrReplaceChild("wing_digit_left_0", CubeListBuilder.create().texOffs(221, 160).addBox(-0.31F, -33.6979F, -0.31F, 0.62F, 33.6979F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(20.181F, -22.134F, 1.55F, 0F, 0F, -2.9696383F));

    bone_wing_left.addOrReplaceChild("wing_digit_left_1", CubeListBuilder.create().texOffs(226, 160).addBox(-0.31F, -31.6154F, -0.31F, 0.62F, 31.6154F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(20.181F, -22.134F, 1.55F, 0F, 0F, 2.989018F));

    bone_wing_left.addOrReplaceChild("wing_digit_left_2", CubeListBuilder.create().texOffs(231, 160).addBox(-0.31F, -33.0851F, -0.31F, 0.62F, 33.0851F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(20.181F, -22.134F, 1.55F, 0F, 0F, 2.6582494F));

    bone_wing_left.addOrReplaceChild("wing_digit_left_3", CubeListBuilder.create().texOffs(236, 160).addBox(-0.31F, -37.694F, -0.31F, 0.62F, 37.694F, 0.62F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(20.181F, -22.134F, 1.55F, 0F, 0F, 2.3823664F));

    // The left claw's end sits at (2.015, -4.65, -0.775) from its pivot.
    bone_wing_left.addOrReplaceChild("wing_claw_left", CubeListBuilder.create().texOffs(241, 160).addBox(-0.5425F, -5.1268F, -0.5425F, 1.085F, 5.1268F, 1.085F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(20.181F, -22.134F, 1.55F, 0.15175027F, 0F, 0.40890783F));

    // This box sits at the far end of the tail, not near the tail pivot. tail_segment_4 ends near
    // (0, 12.71, 62.0); the box spans y 10.385 to 15.035, centred on 12.71, and starts at z 60.45.
    // Lengthening or re-angling the segments leaves it behind unless it is moved too.
    PartDefinition bone_tail = bone_body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(390, 160).addBox(-1.55F, 10.385F, 60.45F, 3.1F, 4.65F, 6.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 0F, 21.7F, 0F, 0F, 0F));

    // Tail segments and spikes are all direct children of tail rather than a nested chain, so each
    // segment's pivot is placed where the previous one ends. For tail_segment_0, x -1.4464 and
    // then z pi carry its box end (0, -12.4966, 0) to (0, 1.55, 12.4), which is the pivot of
    // tail_segment_1. The z rotation of pi turns boxes built upward so they hang below the line.
    bone_tail.addOrReplaceChild("tail_segment_0", CubeListBuilder.create().texOffs(248, 160).addBox(-3.875F, -12.4966F, -3.875F, 7.75F, 12.4966F, 7.75F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 0F, 0F, -1.4464413F, 0F, 3.1415927F));

    // Each spike stands on a segment joint, 1.55 above the next segment's pivot; here that is y 0
    // against 1.55 at z 12.4. The x of -0.588 sends the box end to (0, -4.65, 3.1): 4.65 up and
    // 3.1 back. 5.5887 is that length.
    bone_tail.addOrReplaceChild("tail_spike_0", CubeListBuilder.create().texOffs(281, 160).addBox(-0.62F, -5.5887F, -0.62F, 1.24F, 5.5887F, 1.24F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 0F, 12.4F, -0.5880026F, 0F, 0F));

    // From segment_1 on, each segment drops 2.79 and advances 12.4. x -1.3495 then z pi send (0,
    // -12.71, 0) to (0, 2.79, 12.4), and 12.71 = sqrt(2.79 * 2.79 + 12.4 * 12.4). This segment's
    // end, (0, 4.34, 24.8), is tail_segment_2's pivot.
    bone_tail.addOrReplaceChild("tail_segment_1", CubeListBuilder.create().texOffs(288, 160).addBox(-3.2163F, -12.71F, -3.2162F, 6.4326F, 12.71F, 6.4324F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 1.55F, 12.4F, -1.3494818F, 0F, 3.1415927F));

    // Spike y steps 2.79 per joint, as the segments do (0, 2.79, 5.58, 8.37), which keeps the same
    // 1.55 gap to each segment pivot.
    bone_tail.addOrReplaceChild("tail_spike_1", CubeListBuilder.create().texOffs(316, 160).addBox(-0.62F, -5.5887F, -0.62F, 1.24F, 5.5887F, 1.24F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 2.79F, 24.8F, -0.5880026F, 0F, 0F));

    // Segment widths taper by about 1.3175 each: 7.75, 6.4326, 5.115, 3.7976, 2.48.
    bone_tail.addOrReplaceChild("tail_segment_2", CubeListBuilder.create().texOffs(323, 160).addBox(-2.5575F, -12.71F, -2.5575F, 5.115F, 12.71F, 5.115F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 4.34F, 24.8F, -1.3494818F, 0F, 3.1415927F));

    bone_tail.addOrReplaceChild("tail_spike_2", CubeListBuilder.create().texOffs(346, 160).addBox(-0.62F, -5.5887F, -0.62F, 1.24F, 5.5887F, 1.24F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 5.58F, 37.2F, -0.5880026F, 0F, 0F));

    // The pivot (0, 7.13, 37.2) is tail_segment_2's end, reached by the same 2.79 drop and 12.4
    // advance.
    bone_tail.addOrReplaceChild("tail_segment_3", CubeListBuilder.create().texOffs(353, 160).addBox(-1.8988F, -12.71F, -1.8987F, 3.7976F, 12.71F, 3.7975F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 7.13F, 37.2F, -1.3494818F, 0F, 3.1415927F));

    bone_tail.addOrReplaceChild("tail_spike_3", CubeListBuilder.create().texOffs(371, 160).addBox(-0.62F, -5.5887F, -0.62F, 1.24F, 5.5887F, 1.24F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 8.37F, 49.6F, -0.5880026F, 0F, 0F));

    // This segment ends at (0, 12.71, 62.0) in tail space, which is z 62.0 + 21.7 = 83.7 in body
    // space.
    bone_tail.addOrReplaceChild("tail_segment_4", CubeListBuilder.create().texOffs(378, 160).addBox(-1.24F, -12.71F, -1.24F, 2.48F, 12.71F, 2.48F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, 9.92F, 49.6F, -1.3494818F, 0F, 3.1415927F));

    // focus is a child of body, so it follows body rotation but not neck or head rotation. It sits
    // at the neck's z offset of -18.6.
    bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(411, 160).addBox(-2.325F, -2.325F, -1.395F, 4.65F, 4.65F, 1.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0F, -9.3F, -18.6F, 0F, 0F, 0F));

    // 1024 by 1024 is the declared texture size. The 0.5 scale on every box means UVs are reckoned
    // against 512 by 512 of it.
    return LayerDefinition.create(mesh, 1024, 1024);
  }

  /**
   * Holds only the static factory and is never instantiated.
   */
  private AncientDuskDragonGeometry() {
  }
}
