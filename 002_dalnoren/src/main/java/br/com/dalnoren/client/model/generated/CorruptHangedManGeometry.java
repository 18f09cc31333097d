/*
 * Builds the part tree and texture layout for one entity model and returns it as a LayerDefinition
 * from a single static factory. A torso part is attached to the mesh root, and every other part
 * hangs beneath it, so moving the torso moves the whole figure. Each PartPose offset and rotation
 * (in radians) is relative to its parent. Parts are added parent-first, because each child is
 * attached through the PartDefinition returned for its parent. Every texOffs value indexes into
 * the 1536 by 1024 texture size declared when the layer is created.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no state; the only way in is createLayer, and the private constructor blocks instances.
 */
public final class CorruptHangedManGeometry {

    /**
     * Each call builds a fresh MeshDefinition, so callers get independent layer definitions. Part
     * names are unique within each parent, so no addOrReplaceChild call here replaces an earlier
     * part.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // Torso pivot sits at y=11 in model space; its first box spans y -11 to 1, so its top face
        // is at model y=0. The fourth, larger box overlaps the first and widens the silhouette to
        // 12 by 10.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-4.5F, -11.0F, -3.0F, 9.0F, 12.0F, 6.0F)
                .texOffs(292, 298).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
                .texOffs(448, 320).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F)
                .texOffs(268, 268).addBox(-6.0F, -10.0F, -4.0F, 12.0F, 10.0F, 10.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // With the torso at y=11, the head pivot lands at model y=-1, and its main box spans -7 to
        // 1, so the head's lower face meets the torso top at y=0. The six 1.2-wide boxes at z -5.5
        // start at x=-5 and are spaced 2 units apart. The Z rotation of about 0.0873 rad (5
        // degrees) tilts the head and all its children.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                .texOffs(448, 292).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
                .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F)
                .texOffs(448, 292).addBox(-5.0F, -3.0F, -5.5F, 1.2F, 3.0F, 1.0F)
                .texOffs(448, 320).addBox(-3.0F, -3.0F, -5.5F, 1.2F, 3.0F, 1.0F)
                .texOffs(448, 264).addBox(-1.0F, -3.0F, -5.5F, 1.2F, 3.0F, 1.0F)
                .texOffs(448, 292).addBox(1.0F, -3.0F, -5.5F, 1.2F, 3.0F, 1.0F)
                .texOffs(448, 320).addBox(3.0F, -3.0F, -5.5F, 1.2F, 3.0F, 1.0F)
                .texOffs(448, 264).addBox(5.0F, -3.0F, -5.5F, 1.2F, 3.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));

        // Three stacked boxes, each smaller and starting further forward (z -0.5, -1.0, -1.15).
        // Because the pivot is 4.2 in front of the head origin, the outer box spans head-space z
        // -4.7 to -3.7 and straddles the head's front face at z=-4.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create()
                .texOffs(448, 292).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                .texOffs(384, 458).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        // Boxes stack downward along +Y from the pivot: upper arm 0 to 9, forearm 8 to 17, then
        // three digits from 16 to lengths of 5, 5.5 and 6. Pivot (-6,-9) relative to the torso is
        // model (-6,2). The Z rotation of about 0.2094 rad (12 degrees) swings the arm outward.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(448, 292).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(448, 320).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(448, 264).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(448, 292).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

        // The last box starts at z -3.5 and is 5 deep, so the foot reaches forward past the shin
        // boxes above it.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(316, 328).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(268, 268).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(448, 292).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Mirrors left_arm: the pivot x is +6 and the Z rotation sign is flipped. Only the texture
        // offsets differ beyond that.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(316, 328).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(448, 264).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(448, 292).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(448, 320).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(448, 264).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

        // Same boxes and height as left_leg, mirrored to x=+2.5. Changing one leg's geometry
        // without the other breaks the symmetry.
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(292, 298).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(316, 328).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(448, 264).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Offset z=3 places this box behind the torso's first box, which ends at z=3.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create()
                .texOffs(448, 292).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        // The pivot at z=-4 with a box from z -0.2 puts the part just in front of the torso's
        // first box.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create()
                .texOffs(340, 452).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // Each appendage is a two-segment chain. The root box extends from y=-length to 0, so it
        // grows along -Y from its pivot, and the child segment is offset by exactly that -length,
        // so its pivot sits at the root's tip. Three roots per side sit at torso y -10, -6 and -2.
        PartDefinition bone_torso_maw_l_0_0 = bone_torso.addOrReplaceChild("maw_l_0_0", CubeListBuilder.create()
                .texOffs(292, 298).addBox(-1.5F, -6.5574384F, -1.5F, 3.0F, 6.5574384F, 3.0F), PartPose.offsetAndRotation(-4.0F, -10.0F, -2.0F, 0.47517684F, 0.0F, -2.1112158F));

        // The offset -6.5574384 equals the parent box height; if the parent's length changes, this
        // offset must change with it or the joint will gap or overlap.
        bone_torso_maw_l_0_0.addOrReplaceChild("maw_l_0_1", CubeListBuilder.create()
                .texOffs(316, 328).addBox(-1.275F, -9.69536F, -1.275F, 2.55F, 9.69536F, 2.55F), PartPose.offsetAndRotation(-0.0F, -6.5574384F, 0.0F, -0.5801825F, -0.3023184F, -0.65125185F));

        PartDefinition bone_torso_maw_l_1_0 = bone_torso.addOrReplaceChild("maw_l_1_0", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-1.5F, -7.0F, -1.5F, 3.0F, 7.0F, 3.0F), PartPose.offsetAndRotation(-4.0F, -6.0F, -2.0F, 0.44291103F, 0.0F, -1.8925469F));

        bone_torso_maw_l_1_0.addOrReplaceChild("maw_l_1_1", CubeListBuilder.create()
                .texOffs(292, 298).addBox(-1.275F, -8.774964F, -1.275F, 2.55F, 8.774964F, 2.55F), PartPose.offsetAndRotation(0.0F, -7.0F, -0.0F, -0.5199808F, -0.3395947F, -0.8402074F));

        PartDefinition bone_torso_maw_l_2_0 = bone_torso.addOrReplaceChild("maw_l_2_0", CubeListBuilder.create()
                .texOffs(316, 328).addBox(-1.5F, -7.6811457F, -1.5F, 3.0F, 7.6811457F, 3.0F), PartPose.offsetAndRotation(-4.0F, -2.0F, -2.0F, 0.40124714F, 0.0F, -1.7126933F));

        bone_torso_maw_l_2_0.addOrReplaceChild("maw_l_2_1", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-1.275F, -7.8740077F, -1.275F, 2.55F, 7.8740077F, 2.55F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.4739315F, -0.3401426F, -0.98657906F));

        // Right-side chains copy the left ones with x negated. They keep the same X rotation and
        // negate the Y and Z rotations, which mirrors them across the YZ plane.
        PartDefinition bone_torso_maw_r_0_0 = bone_torso.addOrReplaceChild("maw_r_0_0", CubeListBuilder.create()
                .texOffs(292, 298).addBox(-1.5F, -6.5574384F, -1.5F, 3.0F, 6.5574384F, 3.0F), PartPose.offsetAndRotation(4.0F, -10.0F, -2.0F, 0.47517684F, 0.0F, 2.1112158F));

        bone_torso_maw_r_0_0.addOrReplaceChild("maw_r_0_1", CubeListBuilder.create()
                .texOffs(316, 328).addBox(-1.275F, -9.69536F, -1.275F, 2.55F, 9.69536F, 2.55F), PartPose.offsetAndRotation(0.0F, -6.5574384F, 0.0F, -0.5801825F, 0.3023184F, 0.65125185F));

        PartDefinition bone_torso_maw_r_1_0 = bone_torso.addOrReplaceChild("maw_r_1_0", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-1.5F, -7.0F, -1.5F, 3.0F, 7.0F, 3.0F), PartPose.offsetAndRotation(4.0F, -6.0F, -2.0F, 0.44291103F, 0.0F, 1.8925469F));

        bone_torso_maw_r_1_0.addOrReplaceChild("maw_r_1_1", CubeListBuilder.create()
                .texOffs(292, 298).addBox(-1.275F, -8.774964F, -1.275F, 2.55F, 8.774964F, 2.55F), PartPose.offsetAndRotation(-0.0F, -7.0F, -0.0F, -0.5199808F, 0.3395947F, 0.8402074F));

        PartDefinition bone_torso_maw_r_2_0 = bone_torso.addOrReplaceChild("maw_r_2_0", CubeListBuilder.create()
                .texOffs(316, 328).addBox(-1.5F, -7.6811457F, -1.5F, 3.0F, 7.6811457F, 3.0F), PartPose.offsetAndRotation(4.0F, -2.0F, -2.0F, 0.40124714F, 0.0F, 1.7126933F));

        bone_torso_maw_r_2_0.addOrReplaceChild("maw_r_2_1", CubeListBuilder.create()
                .texOffs(268, 268).addBox(-1.275F, -7.8740077F, -1.275F, 2.55F, 7.8740077F, 2.55F), PartPose.offsetAndRotation(0.0F, -7.6811457F, 0.0F, -0.4739315F, 0.3401426F, 0.98657906F));

        // An empty cube list makes this a pure pivot group. Rotating or moving it carries all ten
        // ribs together around the point (0,-11,3).
        PartDefinition bone_torso_profane_rib = bone_torso.addOrReplaceChild("profane_rib", CubeListBuilder.create()
                , PartPose.offsetAndRotation(0.0F, -11.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        // The ten ribs lie on a circle of radius 11 around the group pivot, 36 degrees (pi/5)
        // apart. Rib k sits at (11·cos(k·36°), -11·sin(k·36°)) and is rotated -k·pi/5 about Z.
        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_0", CubeListBuilder.create()
                .texOffs(448, 292).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(11.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // For k=1: 11·cos36° ≈ 8.899 and 11·sin36° ≈ 6.466, and the rotation is -0.6283 rad.
        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_1", CubeListBuilder.create()
                .texOffs(448, 320).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(8.899187F, -6.4656377F, 0.0F, 0.0F, 0.0F, -0.62831855F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_2", CubeListBuilder.create()
                .texOffs(448, 264).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(3.3991868F, -10.461621F, 0.0F, 0.0F, 0.0F, -1.2566371F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_3", CubeListBuilder.create()
                .texOffs(448, 292).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-3.3991868F, -10.461621F, 0.0F, 0.0F, 0.0F, -1.8849556F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_4", CubeListBuilder.create()
                .texOffs(448, 320).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-8.899187F, -6.4656377F, 0.0F, 0.0F, 0.0F, -2.5132742F));

        // For k=5 the angle is 180 degrees, giving (-11,0) and a rotation of -pi. From here on the
        // y offsets turn positive, as in rib_6 at (-8.899, 6.466).
        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_5", CubeListBuilder.create()
                .texOffs(448, 264).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-11.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_6", CubeListBuilder.create()
                .texOffs(448, 292).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-8.899187F, 6.4656377F, 0.0F, 0.0F, 0.0F, -3.7699113F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_7", CubeListBuilder.create()
                .texOffs(448, 320).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-3.3991868F, 10.461621F, 0.0F, 0.0F, 0.0F, -4.3982296F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_8", CubeListBuilder.create()
                .texOffs(448, 264).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(3.3991868F, 10.461621F, 0.0F, 0.0F, 0.0F, -5.0265484F));

        bone_torso_profane_rib.addOrReplaceChild("profane_rib_rib_9", CubeListBuilder.create()
                .texOffs(448, 292).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(8.899187F, 6.4656377F, 0.0F, 0.0F, 0.0F, -5.6548667F));

        // The 1536 by 1024 size sets how texOffs pixel coordinates map onto the texture, so it
        // must match the texture image this layer is rendered with.
        return LayerDefinition.create(mesh, 1536, 1024);
    }

    /**
     * Private so that the class is used only through its static factory.
     */
    private CorruptHangedManGeometry() {
    }
}
