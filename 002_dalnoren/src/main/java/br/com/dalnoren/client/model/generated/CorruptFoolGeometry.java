/*
 * Builds the baked mesh for a creature model. A torso is the root part, and the head, eye, arms
 * with three fingers, legs, back spine and lower jaw plate hang from it. Three three-segment limbs
 * and three two-segment strands sit on each side. Every part descends from the torso, so the torso
 * pose carries all of them. Segmented parts chain through their parents, with each child's pivot
 * at its parent's tip, so a segment's length and its child's offset must change together.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

// Geometria do mob: torso com cabeca, membros, bracos de marionete e fios. Textura 1536x1024.
public final class CorruptFoolGeometry {
  private CorruptFoolGeometry() {}

  /**
   * Each call builds a fresh MeshDefinition, so calls share no state. addBox takes a corner and
   * then sizes in model pixels. PartPose offsets are in the parent's space, and rotations are
   * radians about x, y and z.
   */
  public static LayerDefinition createLayer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.getRoot();

    // The torso pivot sits at root y 11, and the main box spans local y -11 to 1. The hip box
    // spans y -1 to 3, overlapping the main box by 2. The thin strip spans z -3.5 to -2.5, lying
    // on the main box's front face at z -2.5.
    PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(12, 12).addBox(-4.0F, -11.0F, -2.5F, 8.0F, 12.0F, 5.0F).texOffs(36, 42).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(192, 64).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

    // The head pivot is 12 above the torso pivot, and the main head box ends at local y 1. So its
    // bottom lands at 1 - 12 = -11, exactly the torso top. The head is tilted -0.0873 rad, about 5
    // degrees, about z. The 9.2-wide plate spans z -5.2 to -4.2, overhanging the 8-wide head by
    // 0.6 on each side.
    PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(12, 12).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(192, 36).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F).texOffs(32, 48).addBox(-4.6F, -8.0F, -5.2F, 9.2F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));
    // The eye pivot at z -4.2 lies on the back face of the head's front plate. Its three boxes are
    // centred on the pivot, each smaller and further forward. In head space the outer box spans z
    // -4.7 to -3.7, the middle box -5.2 to -4.55, flush with the plate front, and the last -5.35
    // to -5.05, standing 0.15 proud of the plate.
    PartDefinition bone_brow_eye = bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(192, 36).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(128, 202).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

    // The arm pivot sits at torso x -6, y -9 and is tilted 0.2094 rad, about 12 degrees, about z.
    // The upper box spans y 0 to 9 and the forearm 8 to 17, overlapping by 1. Three fingers start
    // at y 16 inside the forearm, at x -1.8, -0.55 and 0.7, with lengths 5, 5.5 and 6. Their tips
    // therefore end at y 21, 21.5 and 22.
    PartDefinition bone_left_arm = bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(12, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(192, 36).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(192, 64).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(192, 8).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(192, 36).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

    // The leg pivot at torso y 1 is root y 12. The thigh spans y -1 to 6, the shin 5 to 11 and the
    // foot 10 to 12, so each piece overlaps the next by 1. The foot spans z -3.5 to 1.5, reaching
    // 2 further forward than the thigh.
    PartDefinition bone_left_leg = bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(60, 72).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(12, 12).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(192, 36).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

    // The geometry matches the left arm with the x offset and z rotation negated. The texture
    // offsets differ from the left arm's, so the two arms sample different texture areas.
    PartDefinition bone_right_arm = bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(60, 72).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(192, 8).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(192, 36).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(192, 64).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(192, 8).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

    // The boxes and pose match the left leg except that the x offset is 2.5 instead of -2.5. The
    // texture offsets differ from the left leg's.
    PartDefinition bone_right_leg = bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(36, 42).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(60, 72).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(192, 8).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

    // The box spans torso y -12 to 1, reaching one unit above the torso top. It spans z 3 to 6,
    // leaving a 0.5 gap behind the torso's back face at z 2.5.
    PartDefinition bone_g8_spine = bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(192, 36).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

    // The box covers torso y -6 to -2 and z -4.2 to -2.2, sinking 0.3 into the torso front at z
    // -2.5.
    PartDefinition bone_g6_lower_maw = bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(84, 196).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

    // The three left chains start at torso y -7, -4 and -1, all at x -4, z 2. Each segment box
    // spans local y from -length to 0 and is centred in x and z. So a segment extends along its
    // local -Y from its pivot and turns about its own axis. The base z rotation of -2.0344 rad is
    // about 117 degrees.
    PartDefinition bone_puppet_l_0_0 = bone_torso.addOrReplaceChild("puppet_l_0_0", CubeListBuilder.create().texOffs(36, 42).addBox(-1.4F, -6.78233F, -1.4F, 2.8F, 6.78233F, 2.8F), PartPose.offsetAndRotation(-4.0F, -7.0F, 2.0F, -0.14798146F, 0.0F, -2.0344439F));
    // The child offset y -6.78233 equals the parent box length, which puts the joint at the
    // parent's tip. Box widths taper 2.8, 2.35, 1.9 down the chain.
    PartDefinition bone_puppet_l_0_1 = bone_puppet_l_0_0.addOrReplaceChild("puppet_l_0_1", CubeListBuilder.create().texOffs(60, 72).addBox(-1.175F, -10.488089F, -1.175F, 2.35F, 10.488089F, 2.35F), PartPose.offsetAndRotation(0.0F, -6.78233F, 0.0F, 0.31428194F, 0.08335459F, -0.594939F));
    PartDefinition bone_puppet_l_0_2 = bone_puppet_l_0_1.addOrReplaceChild("puppet_l_0_2", CubeListBuilder.create().texOffs(12, 12).addBox(-0.95F, -6.708204F, -0.95F, 1.9F, 6.708204F, 1.9F), PartPose.offsetAndRotation(0.0F, -10.488089F, 0.0F, 0.51684535F, -0.1484384F, -0.8785208F));

    // The base of this chain is 9.0 long, and its child is offset by -9.0 to match.
    PartDefinition bone_puppet_l_1_0 = bone_torso.addOrReplaceChild("puppet_l_1_0", CubeListBuilder.create().texOffs(36, 42).addBox(-1.4F, -9.0F, -1.4F, 2.8F, 9.0F, 2.8F), PartPose.offsetAndRotation(-4.0F, -4.0F, 2.0F, -0.11134101F, 0.0F, -2.0344439F));
    PartDefinition bone_puppet_l_1_1 = bone_puppet_l_1_0.addOrReplaceChild("puppet_l_1_1", CubeListBuilder.create().texOffs(60, 72).addBox(-1.175F, -9.165152F, -1.175F, 2.35F, 9.165152F, 2.35F), PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.3091933F, 0.06671615F, -0.6405223F));
    PartDefinition bone_puppet_l_1_2 = bone_puppet_l_1_1.addOrReplaceChild("puppet_l_1_2", CubeListBuilder.create().texOffs(12, 12).addBox(-0.95F, -4.472136F, -0.95F, 1.9F, 4.472136F, 1.9F), PartPose.offsetAndRotation(-0.0F, -9.165152F, 0.0F, 0.90975314F, -0.09774558F, -0.45396125F));

    // The base of this chain is the longest of the three at 11.224972. Its tip segment has a
    // positive z rotation of 1.6315, whereas the other chains' tips use negative z rotations.
    PartDefinition bone_puppet_l_2_0 = bone_torso.addOrReplaceChild("puppet_l_2_0", CubeListBuilder.create().texOffs(36, 42).addBox(-1.4F, -11.224972F, -1.4F, 2.8F, 11.224972F, 2.8F), PartPose.offsetAndRotation(-4.0F, -1.0F, 2.0F, -0.08920534F, 0.0F, -2.0344439F));
    PartDefinition bone_puppet_l_2_1 = bone_puppet_l_2_0.addOrReplaceChild("puppet_l_2_1", CubeListBuilder.create().texOffs(60, 72).addBox(-1.175F, -7.8740077F, -1.175F, 2.35F, 7.8740077F, 2.35F), PartPose.offsetAndRotation(0.0F, -11.224972F, 0.0F, 0.32498744F, 0.05757692F, -0.700293F));
    PartDefinition bone_puppet_l_2_2 = bone_puppet_l_2_1.addOrReplaceChild("puppet_l_2_2", CubeListBuilder.create().texOffs(12, 12).addBox(-0.95F, -4.582576F, -0.95F, 1.9F, 4.582576F, 1.9F), PartPose.offsetAndRotation(0.0F, -7.8740077F, -0.0F, 1.0764766F, 0.25636077F, 1.6315396F));

    // The left strands start at torso y -18, at x -2, -4 and -6, z 2. Each has two segments, 0.7
    // then 0.65 thick. All three share lengths and rotations and differ only in x and texture
    // offset, so they stand parallel. The second segment's z rotation of -2.22 rad folds it
    // sharply against the first.
    PartDefinition bone_thread_l_0_0 = bone_torso.addOrReplaceChild("thread_l_0_0", CubeListBuilder.create().texOffs(48, 196).addBox(-0.35F, -7.6811457F, -0.35F, 0.7F, 7.6811457F, 0.7F), PartPose.offsetAndRotation(-2.0F, -18.0F, 2.0F, -0.1305595F, 0.0F, -0.4048918F));
    // The offset -7.6811457 equals the first segment's length, which joins the two at its tip.
    PartDefinition bone_thread_l_0_1 = bone_thread_l_0_0.addOrReplaceChild("thread_l_0_1", CubeListBuilder.create().texOffs(84, 196).addBox(-0.325F, -8.124039F, -0.325F, 0.65F, 8.124039F, 0.65F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.20236556F, 0.10408397F, -2.22167F));

    PartDefinition bone_thread_l_1_0 = bone_torso.addOrReplaceChild("thread_l_1_0", CubeListBuilder.create().texOffs(12, 196).addBox(-0.35F, -7.6811457F, -0.35F, 0.7F, 7.6811457F, 0.7F), PartPose.offsetAndRotation(-4.0F, -18.0F, 2.0F, -0.1305595F, 0.0F, -0.4048918F));
    PartDefinition bone_thread_l_1_1 = bone_thread_l_1_0.addOrReplaceChild("thread_l_1_1", CubeListBuilder.create().texOffs(48, 196).addBox(-0.325F, -8.124039F, -0.325F, 0.65F, 8.124039F, 0.65F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.20236556F, 0.10408397F, -2.22167F));

    PartDefinition bone_thread_l_2_0 = bone_torso.addOrReplaceChild("thread_l_2_0", CubeListBuilder.create().texOffs(84, 196).addBox(-0.35F, -7.6811457F, -0.35F, 0.7F, 7.6811457F, 0.7F), PartPose.offsetAndRotation(-6.0F, -18.0F, 2.0F, -0.1305595F, 0.0F, -0.4048918F));
    PartDefinition bone_thread_l_2_1 = bone_thread_l_2_0.addOrReplaceChild("thread_l_2_1", CubeListBuilder.create().texOffs(12, 196).addBox(-0.325F, -8.124039F, -0.325F, 0.65F, 8.124039F, 0.65F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.20236556F, 0.10408397F, -2.22167F));

    // The right chains copy the left with the x offset negated, the x rotation kept, and the y and
    // z rotations negated. This mirrors them across x = 0. The texture offsets per segment are the
    // same, so editing one side means editing the matching right-hand line too.
    PartDefinition bone_puppet_r_0_0 = bone_torso.addOrReplaceChild("puppet_r_0_0", CubeListBuilder.create().texOffs(36, 42).addBox(-1.4F, -6.78233F, -1.4F, 2.8F, 6.78233F, 2.8F), PartPose.offsetAndRotation(4.0F, -7.0F, 2.0F, -0.14798146F, 0.0F, 2.0344439F));
    PartDefinition bone_puppet_r_0_1 = bone_puppet_r_0_0.addOrReplaceChild("puppet_r_0_1", CubeListBuilder.create().texOffs(60, 72).addBox(-1.175F, -10.488089F, -1.175F, 2.35F, 10.488089F, 2.35F), PartPose.offsetAndRotation(0.0F, -6.78233F, 0.0F, 0.31428194F, -0.08335459F, 0.594939F));
    PartDefinition bone_puppet_r_0_2 = bone_puppet_r_0_1.addOrReplaceChild("puppet_r_0_2", CubeListBuilder.create().texOffs(12, 12).addBox(-0.95F, -6.708204F, -0.95F, 1.9F, 6.708204F, 1.9F), PartPose.offsetAndRotation(0.0F, -10.488089F, 0.0F, 0.51684535F, 0.1484384F, 0.8785208F));

    PartDefinition bone_puppet_r_1_0 = bone_torso.addOrReplaceChild("puppet_r_1_0", CubeListBuilder.create().texOffs(36, 42).addBox(-1.4F, -9.0F, -1.4F, 2.8F, 9.0F, 2.8F), PartPose.offsetAndRotation(4.0F, -4.0F, 2.0F, -0.11134101F, 0.0F, 2.0344439F));
    PartDefinition bone_puppet_r_1_1 = bone_puppet_r_1_0.addOrReplaceChild("puppet_r_1_1", CubeListBuilder.create().texOffs(60, 72).addBox(-1.175F, -9.165152F, -1.175F, 2.35F, 9.165152F, 2.35F), PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.3091933F, -0.06671615F, 0.6405223F));
    PartDefinition bone_puppet_r_1_2 = bone_puppet_r_1_1.addOrReplaceChild("puppet_r_1_2", CubeListBuilder.create().texOffs(12, 12).addBox(-0.95F, -4.472136F, -0.95F, 1.9F, 4.472136F, 1.9F), PartPose.offsetAndRotation(0.0F, -9.165152F, 0.0F, 0.90975314F, 0.09774558F, 0.45396125F));

    PartDefinition bone_puppet_r_2_0 = bone_torso.addOrReplaceChild("puppet_r_2_0", CubeListBuilder.create().texOffs(36, 42).addBox(-1.4F, -11.224972F, -1.4F, 2.8F, 11.224972F, 2.8F), PartPose.offsetAndRotation(4.0F, -1.0F, 2.0F, -0.08920534F, 0.0F, 2.0344439F));
    PartDefinition bone_puppet_r_2_1 = bone_puppet_r_2_0.addOrReplaceChild("puppet_r_2_1", CubeListBuilder.create().texOffs(60, 72).addBox(-1.175F, -7.8740077F, -1.175F, 2.35F, 7.8740077F, 2.35F), PartPose.offsetAndRotation(0.0F, -11.224972F, 0.0F, 0.32498744F, -0.05757692F, 0.700293F));
    PartDefinition bone_puppet_r_2_2 = bone_puppet_r_2_1.addOrReplaceChild("puppet_r_2_2", CubeListBuilder.create().texOffs(12, 12).addBox(-0.95F, -4.582576F, -0.95F, 1.9F, 4.582576F, 1.9F), PartPose.offsetAndRotation(0.0F, -7.8740077F, -0.0F, 1.0764766F, -0.25636077F, -1.6315396F));

    // The right strands mirror the left ones in the same way: negated x offsets and negated y and
    // z rotations, with the texture offsets unchanged.
    PartDefinition bone_thread_r_0_0 = bone_torso.addOrReplaceChild("thread_r_0_0", CubeListBuilder.create().texOffs(48, 196).addBox(-0.35F, -7.6811457F, -0.35F, 0.7F, 7.6811457F, 0.7F), PartPose.offsetAndRotation(2.0F, -18.0F, 2.0F, -0.1305595F, 0.0F, 0.4048918F));
    PartDefinition bone_thread_r_0_1 = bone_thread_r_0_0.addOrReplaceChild("thread_r_0_1", CubeListBuilder.create().texOffs(84, 196).addBox(-0.325F, -8.124039F, -0.325F, 0.65F, 8.124039F, 0.65F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.20236556F, -0.10408397F, 2.22167F));

    PartDefinition bone_thread_r_1_0 = bone_torso.addOrReplaceChild("thread_r_1_0", CubeListBuilder.create().texOffs(12, 196).addBox(-0.35F, -7.6811457F, -0.35F, 0.7F, 7.6811457F, 0.7F), PartPose.offsetAndRotation(4.0F, -18.0F, 2.0F, -0.1305595F, 0.0F, 0.4048918F));
    PartDefinition bone_thread_r_1_1 = bone_thread_r_1_0.addOrReplaceChild("thread_r_1_1", CubeListBuilder.create().texOffs(48, 196).addBox(-0.325F, -8.124039F, -0.325F, 0.65F, 8.124039F, 0.65F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.20236556F, -0.10408397F, 2.22167F));

    PartDefinition bone_thread_r_2_0 = bone_torso.addOrReplaceChild("thread_r_2_0", CubeListBuilder.create().texOffs(84, 196).addBox(-0.35F, -7.6811457F, -0.35F, 0.7F, 7.6811457F, 0.7F), PartPose.offsetAndRotation(6.0F, -18.0F, 2.0F, -0.1305595F, 0.0F, 0.4048918F));
    PartDefinition bone_thread_r_2_1 = bone_thread_r_2_0.addOrReplaceChild("thread_r_2_1", CubeListBuilder.create().texOffs(12, 196).addBox(-0.325F, -8.124039F, -0.325F, 0.65F, 8.124039F, 0.65F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.20236556F, -0.10408397F, 2.22167F));

    // Texture offsets are measured against this 1536x1024 size. The largest used here are u 268
    // and v 202.
    return LayerDefinition.create(mesh, 1536, 1024);
  }
}
