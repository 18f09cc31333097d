/*
 * Builds the static mesh for one mob model and returns it with a 1536×1024 texture size. A single
 * torso part hangs from the mesh root, and every other part is a child of the torso or sits in a
 * chain below it. Each addOrReplaceChild call stores a named part under its parent, with a cube
 * list and a pose. The pose offset is measured from the parent's pivot and its rotations are in
 * radians, so a parent's pose carries all of its descendants with it. Segmented pieces are chains
 * in which each child's offset lands on the tip of its parent's box. Left and right pairs mirror
 * each other by negating the x offset and the y and z rotations.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometria bruta (textura 1536×1024) do Corrupt Abyss.
 */
public final class CorruptAbyssGeometry {

    /**
     * Private, so the class is never instantiated and only the static factory is used.
     */
    private CorruptAbyssGeometry() {
    }

    /**
     * Each call builds a new mesh from scratch; no state is kept between calls.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The root holds no cubes itself, so moving or rotating the torso moves the whole model.
        PartDefinition root = mesh.getRoot();
        // The torso pivot sits 11 units below the root origin. The thin strip spans z -3.5 to
        // -2.5, so it lies flush against the front face of the body box.
        PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(12, 780).addBox(-4.0F, -11.0F, -2.5F, 8.0F, 12.0F, 5.0F)
                .texOffs(36, 810).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
                .texOffs(192, 832).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F),
            PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The head pivot is 12 units above the torso pivot. Its z rotation of -0.08726646 rad is
        // -5°, and brow_eye, as its child, tilts with it. The 0.3-deep strip at z -4.95 straddles
        // the front of the jaw box, which starts at -4.8.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(12, 780).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                .texOffs(192, 804).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
                .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F),
            PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));
        // The nested boxes shrink in width from 2.52 to 1.62 to 0.468. Their front faces step
        // forward in z, from -0.5 to -1.0 to -1.15, so each inner layer shows in front of the one
        // behind it.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create()
                .texOffs(192, 804).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                .texOffs(128, 970).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // The upper arm spans y 0–9, and the forearm starts at 8, so the two overlap by 1. Three
        // 1-wide fingers start at y 16, at x -1.8, -0.55 and 0.7, with lengths 5, 5.5 and 6. The z
        // rotation of 0.20943952 rad is 12°.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(12, 780).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(192, 804).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(192, 832).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(192, 776).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(192, 804).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
            PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        // The thigh starts at y -1, so it overlaps the torso's lower block (y -1 to 3). The foot
        // box reaches forward to z -3.5, ahead of the shin.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(60, 840).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(12, 780).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(192, 804).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
            PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Only the pose is mirrored, with x +6 and -12°. The box coordinates are copied unchanged,
        // so the fingers keep the same local x positions as on left_arm.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(60, 840).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(192, 776).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(192, 804).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(192, 832).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(192, 776).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
            PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        // This leg matches left_leg except for the +2.5 x offset and the texture offsets.
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(36, 810).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(60, 840).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(192, 776).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
            PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The box spans z 3–6 in torso space, leaving a 0.5 gap behind the body's back face at z
        // 2.5.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create()
                .texOffs(192, 804).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
            PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // This part hangs on the torso, not the head, so the head's roll never moves it.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create()
                .texOffs(84, 964).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // The horn root hangs on the torso at y -17 rather than on the head, so the head's -5°
        // roll is not applied to it. The box runs from y -8.6602545 to 0. The child's offset of
        // -8.6602545 puts the next pivot on this box's tip, so changing this length means changing
        // that offset to keep the chain joined.
        PartDefinition bone_devil_horn_l_0 = bone_torso.addOrReplaceChild("devil_horn_l_0", CubeListBuilder.create()
                .texOffs(192, 776).addBox(-1.5F, -8.6602545F, -1.5F, 3.0F, 8.6602545F, 3.0F),
            PartPose.offsetAndRotation(-3.0F, -17.0F, 1.0F, -0.11572821F, 0.0F, -0.6202495F));
        // This segment's rotation adds to its parent's. Its offset matches the parent's box
        // length, and its own length of 5.91608 is reused as the next segment's offset.
        PartDefinition bone_devil_horn_l_1 = bone_devil_horn_l_0.addOrReplaceChild("devil_horn_l_1", CubeListBuilder.create()
                .texOffs(192, 804).addBox(-1.275F, -5.91608F, -1.275F, 2.55F, 5.91608F, 2.55F),
            PartPose.offsetAndRotation(0.0F, -8.6602545F, 0.0F, 0.6374224F, -0.04740258F, 0.42034793F));
        // This is the last horn segment; it inherits both parent rotations.
        bone_devil_horn_l_1.addOrReplaceChild("devil_horn_l_2", CubeListBuilder.create()
                .texOffs(192, 832).addBox(-1.05F, -4.582576F, -1.05F, 2.1F, 4.582576F, 2.1F),
            PartPose.offsetAndRotation(0.0F, -5.91608F, 0.0F, 0.42365587F, 0.5311423F, 1.515603F));
        // A z rotation of -2.2142975 rad, about -127°, swings the box, which points along -Y, well
        // past horizontal.
        PartDefinition bone_appetite_arm_l_0 = bone_torso.addOrReplaceChild("appetite_arm_l_0", CubeListBuilder.create()
                .texOffs(12, 780).addBox(-2.0F, -10.049875F, -2.0F, 4.0F, 10.049875F, 4.0F),
            PartPose.offsetAndRotation(-5.0F, -7.0F, 1.0F, 0.09966865F, 0.0F, -2.2142975F));
        // The -0.0 x offset places the part at the same position as 0.0. The offset of -10.049875
        // equals the parent box's length, so the joint sits on its tip.
        bone_appetite_arm_l_0.addOrReplaceChild("appetite_arm_l_1", CubeListBuilder.create()
                .texOffs(36, 810).addBox(-1.775F, -10.630146F, -1.775F, 3.55F, 10.630146F, 3.55F),
            PartPose.offsetAndRotation(-0.0F, -10.049875F, 0.0F, 0.29868808F, -0.04851377F, -0.5069564F));
        // This mirrors devil_horn_l_0 with x +3 and a positive z rotation.
        PartDefinition bone_devil_horn_r_0 = bone_torso.addOrReplaceChild("devil_horn_r_0", CubeListBuilder.create()
                .texOffs(192, 832).addBox(-1.5F, -8.6602545F, -1.5F, 3.0F, 8.6602545F, 3.0F),
            PartPose.offsetAndRotation(3.0F, -17.0F, 1.0F, -0.11572821F, 0.0F, 0.6202495F));
        // The y and z rotations are negated from devil_horn_l_1 to mirror it.
        PartDefinition bone_devil_horn_r_1 = bone_devil_horn_r_0.addOrReplaceChild("devil_horn_r_1", CubeListBuilder.create()
                .texOffs(192, 776).addBox(-1.275F, -5.91608F, -1.275F, 2.55F, 5.91608F, 2.55F),
            PartPose.offsetAndRotation(0.0F, -8.6602545F, 0.0F, 0.6374224F, 0.04740258F, -0.42034793F));
        // The y and z rotations are negated from devil_horn_l_2.
        bone_devil_horn_r_1.addOrReplaceChild("devil_horn_r_2", CubeListBuilder.create()
                .texOffs(192, 804).addBox(-1.05F, -4.582576F, -1.05F, 2.1F, 4.582576F, 2.1F),
            PartPose.offsetAndRotation(0.0F, -5.91608F, 0.0F, 0.42365587F, -0.5311423F, -1.515603F));
        // This mirrors appetite_arm_l_0 with x +5 and z +2.2142975.
        PartDefinition bone_appetite_arm_r_0 = bone_torso.addOrReplaceChild("appetite_arm_r_0", CubeListBuilder.create()
                .texOffs(60, 840).addBox(-2.0F, -10.049875F, -2.0F, 4.0F, 10.049875F, 4.0F),
            PartPose.offsetAndRotation(5.0F, -7.0F, 1.0F, 0.09966865F, 0.0F, 2.2142975F));
        // The y and z rotations are negated from appetite_arm_l_1.
        bone_appetite_arm_r_0.addOrReplaceChild("appetite_arm_r_1", CubeListBuilder.create()
                .texOffs(12, 780).addBox(-1.775F, -10.630146F, -1.775F, 3.55F, 10.630146F, 3.55F),
            PartPose.offsetAndRotation(0.0F, -10.049875F, 0.0F, 0.29868808F, 0.04851377F, 0.5069564F));
        // A z rotation of π (180°) turns the chain end over end. The x rotation of -0.86217004
        // rad, about -49.4°, then tilts it.
        PartDefinition bone_barbed_tail_0 = bone_torso.addOrReplaceChild("barbed_tail_0", CubeListBuilder.create()
                .texOffs(192, 804).addBox(-1.5F, -9.219544F, -1.5F, 3.0F, 9.219544F, 3.0F),
            PartPose.offsetAndRotation(0.0F, 1.0F, 3.0F, -0.86217004F, 0.0F, 3.1415927F));
        // The -0.0 y rotation is the same as zero, so only the x bend of about -17.4° applies
        // here.
        PartDefinition bone_barbed_tail_1 = bone_barbed_tail_0.addOrReplaceChild("barbed_tail_1", CubeListBuilder.create()
                .texOffs(192, 832).addBox(-1.275F, -7.615773F, -1.275F, 2.55F, 7.615773F, 2.55F),
            PartPose.offsetAndRotation(0.0F, -9.219544F, 0.0F, -0.30373448F, -0.0F, 0.0F));
        // An x rotation of -1.8606428 rad, about -106.6°, bends the tip sharply. Its z half turn
        // of -π comes after the parent's bends, so it does not simply cancel tail_0's π.
        bone_barbed_tail_1.addOrReplaceChild("barbed_tail_2", CubeListBuilder.create()
                .texOffs(192, 776).addBox(-1.05F, -7.81025F, -1.05F, 2.1F, 7.81025F, 2.1F),
            PartPose.offsetAndRotation(0.0F, -7.615773F, 0.0F, -1.8606428F, 0.0F, -3.1415927F));
        // This plate spans z -6 to -3 in torso space, ahead of the body front at -2.5. At 10 wide,
        // it is wider than the 8-wide torso box.
        bone_torso.addOrReplaceChild("g5_hunger", CubeListBuilder.create()
                .texOffs(48, 964).addBox(-5.0F, -2.0F, -2.0F, 10.0F, 8.0F, 3.0F),
            PartPose.offsetAndRotation(0.0F, -7.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // This is a single box with no child chain, despite the _0 suffix. Its length is 8.485281.
        bone_torso.addOrReplaceChild("hunger_tusk_l_0", CubeListBuilder.create()
                .texOffs(192, 832).addBox(-1.0F, -8.485281F, -1.0F, 2.0F, 8.485281F, 2.0F),
            PartPose.offsetAndRotation(-4.0F, -3.0F, -5.0F, 0.23794112F, 0.0F, -0.24497867F));
        // This mirrors hunger_tusk_l_0 with x +4 and a positive z rotation.
        bone_torso.addOrReplaceChild("hunger_tusk_r_0", CubeListBuilder.create()
                .texOffs(192, 776).addBox(-1.0F, -8.485281F, -1.0F, 2.0F, 8.485281F, 2.0F),
            PartPose.offsetAndRotation(4.0F, -3.0F, -5.0F, 0.23794112F, 0.0F, 0.24497867F));
        // The UVs set by texOffs are scaled by these sizes, so they must match the bound texture
        // image. Offsets here reach v 970, which needs the full 1024 height.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
