/*
 * Builds the static part tree for one creature model and returns it as a layer definition. The
 * root holds only the torso; every other part hangs from the torso or from a chain of parts below
 * it, so each child's offset and rotation are in its parent's frame and move with it. The class
 * keeps no state, and each call to createLayer builds a new mesh. Callers get a LayerDefinition
 * that pairs the tree with a 1536 by 1024 texture, which every texOffs value indexes into.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptTyrantGeometry {
    /**
     * The private constructor blocks instances, so the geometry is reached only through the static
     * method.
     */
    private CorruptTyrantGeometry() {}

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Each texOffs sets the texture corner for the addBox calls after it, and each addBox
        // takes a corner and then a size. The first torso box spans x -5 to 5, y -11 to 1 and z -3
        // to 3, and the limbs and tentacles below are placed against those faces. The torso is
        // kept in a variable because every other part is added to it.
        PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(1292, 12).addBox(-5.0F, -11.0F, -3.0F, 10.0F, 12.0F, 6.0F).texOffs(1316, 42).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(1472, 64).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The head pivot sits at torso y -12, and its first box runs from y -7 to 1, so the box
        // covers torso y -19 to -11 and meets the torso's top face at -11. The roll of 0.08726646
        // rad is a 5 degree tilt about z, which every child of the head inherits.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(1292, 12).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(1472, 36).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));
        // The offset z -4.2 puts this part just ahead of the head's front face at -4. Its three
        // boxes shrink from 2.52 to 1.62 to a thin strip and each reaches further toward -z, so
        // they stack outward instead of hiding each other.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(1472, 36).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(1408, 202).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // The upper box spans y 0 to 9 and the lower one 8 to 17, so they overlap by one unit. The
        // three one-wide boxes at x -1.8, -0.55 and 0.7 start at y 16 and get longer, at 5, 5.5
        // and 6. The roll of 0.20943952 rad is 12 degrees.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1472, 36).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1472, 64).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1472, 8).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1472, 36).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        // The pivot at y 1 matches the torso's bottom face. The last box spans z -3.5 to 1.5, so
        // it reaches further forward than back.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1292, 12).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1472, 36).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Matches the left arm with x and roll negated and the texture offsets reordered.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1472, 8).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1472, 36).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1472, 64).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1472, 8).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1340, 72).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1472, 8).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // z 3 is the torso's back face, so this box starts flush with it and extends behind.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(1472, 36).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // The box spans z -4.2 to -2.2 in torso space, so it pokes out past the torso's front face
        // at -3.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(1364, 196).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // In each tentacle chain a segment's box runs from y -length to 0, and the next segment's
        // offset y is that same -length. Here 8.83176 is used for both, so the child pivots at its
        // parent's tip and the rotations add up along the chain. The widths taper from 3 to 2.55
        // to 2.1.
        PartDefinition bone_sea_l_0_0 = bone_torso.addOrReplaceChild("sea_l_0_0", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.5F, -8.83176F, -1.5F, 3.0F, 8.83176F, 3.0F), PartPose.offsetAndRotation(-4.0F, -4.0F, 1.0F, -0.228437F, 0.0F, -2.1910458F));
        PartDefinition bone_sea_l_0_1 = bone_sea_l_0_0.addOrReplaceChild("sea_l_0_1", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.275F, -11.489125F, -1.275F, 2.55F, 11.489125F, 2.55F), PartPose.offsetAndRotation(-0.0F, -8.83176F, -0.0F, 0.54889184F, 0.12251658F, -0.55814815F));
        bone_sea_l_0_1.addOrReplaceChild("sea_l_0_2", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.05F, -6.708204F, -1.05F, 2.1F, 6.708204F, 2.1F), PartPose.offsetAndRotation(-0.0F, -11.489125F, 0.0F, 0.6388651F, -0.3556026F, -1.5707964F));
        // The second chain's root sits 3 units lower at y -1, with segment lengths 9.165152,
        // 9.797959 and 7.483315.
        PartDefinition bone_sea_l_1_0 = bone_torso.addOrReplaceChild("sea_l_1_0", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.5F, -9.165152F, -1.5F, 3.0F, 9.165152F, 3.0F), PartPose.offsetAndRotation(-4.0F, -1.0F, 1.0F, -0.21998797F, 0.0F, -2.0344439F));
        PartDefinition bone_sea_l_1_1 = bone_sea_l_1_0.addOrReplaceChild("sea_l_1_1", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.275F, -9.797959F, -1.275F, 2.55F, 9.797959F, 2.55F), PartPose.offsetAndRotation(0.0F, -9.165152F, 0.0F, 0.5975475F, 0.13130774F, -0.6318324F));
        bone_sea_l_1_1.addOrReplaceChild("sea_l_1_2", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.05F, -7.483315F, -1.05F, 2.1F, 7.483315F, 2.1F), PartPose.offsetAndRotation(-0.0F, -9.797959F, 0.0F, 0.62710404F, -0.41604412F, -1.7260294F));
        // The third chain sits at y 2 and has the smallest root roll, -1.8925469 rad.
        PartDefinition bone_sea_l_2_0 = bone_torso.addOrReplaceChild("sea_l_2_0", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.5F, -9.69536F, -1.5F, 3.0F, 9.69536F, 3.0F), PartPose.offsetAndRotation(-4.0F, 2.0F, 1.0F, -0.207776F, 0.0F, -1.8925469F));
        PartDefinition bone_sea_l_2_1 = bone_sea_l_2_0.addOrReplaceChild("sea_l_2_1", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.275F, -8.246211F, -1.275F, 2.55F, 8.246211F, 2.55F), PartPose.offsetAndRotation(0.0F, -9.69536F, 0.0F, 0.6713436F, 0.1269873F, -0.6505353F));
        bone_sea_l_2_1.addOrReplaceChild("sea_l_2_2", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.05F, -8.306623F, -1.05F, 2.1F, 8.306623F, 2.1F), PartPose.offsetAndRotation(0.0F, -8.246211F, 0.0F, 0.6698905F, -0.48024172F, -1.9215951F));
        // y -17 is level with the head, but this chain is parented to the torso, so it does not
        // follow the head's roll. The roll of -0.7853982 rad is -45 degrees.
        PartDefinition bone_crest_l_0 = bone_torso.addOrReplaceChild("crest_l_0", CubeListBuilder.create().texOffs(1472, 8).addBox(-1.1F, -10.34408F, -1.1F, 2.2F, 10.34408F, 2.2F), PartPose.offsetAndRotation(-2.0F, -17.0F, 0.0F, -0.29424873F, 0.0F, -0.7853982F));
        bone_crest_l_0.addOrReplaceChild("crest_l_1", CubeListBuilder.create().texOffs(1472, 36).addBox(-0.875F, -7.6811457F, -0.875F, 1.75F, 7.6811457F, 1.75F), PartPose.offsetAndRotation(0.0F, -10.34408F, 0.0F, -0.24263623F, 0.27264294F, -1.9666923F));
        // Each right chain copies its left twin with x offset, y rotation and z rotation negated
        // and x rotation kept. The texture offsets rotate between the three same-sized boxes.
        PartDefinition bone_sea_r_0_0 = bone_torso.addOrReplaceChild("sea_r_0_0", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.5F, -8.83176F, -1.5F, 3.0F, 8.83176F, 3.0F), PartPose.offsetAndRotation(4.0F, -4.0F, 1.0F, -0.228437F, 0.0F, 2.1910458F));
        PartDefinition bone_sea_r_0_1 = bone_sea_r_0_0.addOrReplaceChild("sea_r_0_1", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.275F, -11.489125F, -1.275F, 2.55F, 11.489125F, 2.55F), PartPose.offsetAndRotation(0.0F, -8.83176F, -0.0F, 0.54889184F, -0.12251658F, 0.55814815F));
        bone_sea_r_0_1.addOrReplaceChild("sea_r_0_2", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.05F, -6.708204F, -1.05F, 2.1F, 6.708204F, 2.1F), PartPose.offsetAndRotation(0.0F, -11.489125F, 0.0F, 0.6388651F, 0.3556026F, 1.5707964F));
        PartDefinition bone_sea_r_1_0 = bone_torso.addOrReplaceChild("sea_r_1_0", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.5F, -9.165152F, -1.5F, 3.0F, 9.165152F, 3.0F), PartPose.offsetAndRotation(4.0F, -1.0F, 1.0F, -0.21998797F, 0.0F, 2.0344439F));
        PartDefinition bone_sea_r_1_1 = bone_sea_r_1_0.addOrReplaceChild("sea_r_1_1", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.275F, -9.797959F, -1.275F, 2.55F, 9.797959F, 2.55F), PartPose.offsetAndRotation(0.0F, -9.165152F, 0.0F, 0.5975475F, -0.13130774F, 0.6318324F));
        bone_sea_r_1_1.addOrReplaceChild("sea_r_1_2", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.05F, -7.483315F, -1.05F, 2.1F, 7.483315F, 2.1F), PartPose.offsetAndRotation(0.0F, -9.797959F, 0.0F, 0.62710404F, 0.41604412F, 1.7260294F));
        PartDefinition bone_sea_r_2_0 = bone_torso.addOrReplaceChild("sea_r_2_0", CubeListBuilder.create().texOffs(1340, 72).addBox(-1.5F, -9.69536F, -1.5F, 3.0F, 9.69536F, 3.0F), PartPose.offsetAndRotation(4.0F, 2.0F, 1.0F, -0.207776F, 0.0F, 1.8925469F));
        PartDefinition bone_sea_r_2_1 = bone_sea_r_2_0.addOrReplaceChild("sea_r_2_1", CubeListBuilder.create().texOffs(1292, 12).addBox(-1.275F, -8.246211F, -1.275F, 2.55F, 8.246211F, 2.55F), PartPose.offsetAndRotation(-0.0F, -9.69536F, 0.0F, 0.6713436F, -0.1269873F, 0.6505353F));
        bone_sea_r_2_1.addOrReplaceChild("sea_r_2_2", CubeListBuilder.create().texOffs(1316, 42).addBox(-1.05F, -8.306623F, -1.05F, 2.1F, 8.306623F, 2.1F), PartPose.offsetAndRotation(-0.0F, -8.246211F, 0.0F, 0.6698905F, 0.48024172F, 1.9215951F));
        // Matches crest_l_0 with x and roll negated.
        PartDefinition bone_crest_r_0 = bone_torso.addOrReplaceChild("crest_r_0", CubeListBuilder.create().texOffs(1472, 64).addBox(-1.1F, -10.34408F, -1.1F, 2.2F, 10.34408F, 2.2F), PartPose.offsetAndRotation(2.0F, -17.0F, 0.0F, -0.29424873F, 0.0F, 0.7853982F));
        bone_crest_r_0.addOrReplaceChild("crest_r_1", CubeListBuilder.create().texOffs(1472, 8).addBox(-0.875F, -7.6811457F, -0.875F, 1.75F, 7.6811457F, 1.75F), PartPose.offsetAndRotation(0.0F, -10.34408F, 0.0F, -0.24263623F, -0.27264294F, 1.9666923F));
        // The box spans y -15 to 6 around a pivot at torso y -7, which is torso y -22 to -1. It
        // spans z 4 to 13, behind the torso's back face.
        bone_torso.addOrReplaceChild("g6_fin", CubeListBuilder.create().texOffs(1328, 196).addBox(0.0F, -15.0F, 0.0F, 1.0F, 21.0F, 9.0F), PartPose.offsetAndRotation(0.0F, -7.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        // The texture size must cover every texOffs used above, and the largest are u 1472 and v
        // 202.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
