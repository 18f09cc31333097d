/*
 * Builds the static geometry for one entity model as a Minecraft LayerDefinition, with no
 * animation or rendering logic. A single torso part hangs from the mesh root, and every other part
 * is attached beneath it. Child offsets and rotations are applied relative to their parent, so
 * moving or rotating the torso carries the whole body with it. Two deeper chains exist: the head
 * carries a brow piece, and the first chimney segment carries a second segment. Each call to the
 * factory assembles a fresh mesh and wraps it with the texture size used to resolve every texOffs
 * coordinate.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptRedPriestGeometry {
    /**
     * The private constructor prevents instances, since the class only exposes a static factory.
     */
    private CorruptRedPriestGeometry() {
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The torso pivot sits at y=11 in model space, and all child offsets below are measured
        // from it. For example, the head at -12 ends up at 11-12 = -1.
        PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(1292, 268).addBox(-5.0F, -11.0F, -3.0F, 10.0F, 12.0F, 6.0F).texOffs(1316, 298).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(1472, 320).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The head rolls 0.08726646 rad (5 degrees) around z, and the brow part attached to it
        // inherits that tilt.
        PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(1292, 268).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(1472, 292).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));
        head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(1472, 292).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(1408, 458).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // The arms sit at x=-6 and x=6 with opposite z rolls of 0.20943952 rad (12 degrees), which
        // mirrors them. The three thin boxes starting at y=16 hang below the lower arm box.
        torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(1292, 268).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1472, 292).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1472, 320).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1472, 264).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1472, 292).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(1340, 328).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1292, 268).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1472, 292).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(1340, 328).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1472, 264).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1472, 292).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1472, 320).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1472, 264).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(1316, 298).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1340, 328).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1472, 264).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // addOrReplaceChild replaces any existing child of the same name, so each name added to
        // the torso must stay distinct or an earlier part is lost.
        torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(1472, 292).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(1364, 452).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // Each blade box spans from minus its length up to zero, which puts the pivot at its base
        // so rotation swings the tip. Lower rows are longer and roll further, from 0.5070985 up to
        // 0.7853982 rad (45 degrees). The right-side blades repeat these values with the roll sign
        // flipped.
        torso.addOrReplaceChild("war_blade_l_0_0", CubeListBuilder.create().texOffs(1472, 264).addBox(-1.4F, -10.34408F, -1.4F, 2.8F, 10.34408F, 2.8F), PartPose.offsetAndRotation(-4.0F, -10.0F, 3.0F, 0.09682487F, 0.0F, -0.5070985F));
        torso.addOrReplaceChild("war_blade_l_1_0", CubeListBuilder.create().texOffs(1472, 292).addBox(-1.4F, -11.445523F, -1.4F, 2.8F, 11.445523F, 2.8F), PartPose.offsetAndRotation(-4.0F, -7.0F, 3.0F, 0.08748195F, 0.0F, -0.66104317F));
        torso.addOrReplaceChild("war_blade_l_2_0", CubeListBuilder.create().texOffs(1472, 320).addBox(-1.4F, -12.767145F, -1.4F, 2.8F, 12.767145F, 2.8F), PartPose.offsetAndRotation(-4.0F, -4.0F, 3.0F, 0.07840635F, 0.0F, -0.7853982F));
        torso.addOrReplaceChild("war_blade_r_0_0", CubeListBuilder.create().texOffs(1472, 264).addBox(-1.4F, -10.34408F, -1.4F, 2.8F, 10.34408F, 2.8F), PartPose.offsetAndRotation(4.0F, -10.0F, 3.0F, 0.09682487F, 0.0F, 0.5070985F));
        torso.addOrReplaceChild("war_blade_r_1_0", CubeListBuilder.create().texOffs(1472, 292).addBox(-1.4F, -11.445523F, -1.4F, 2.8F, 11.445523F, 2.8F), PartPose.offsetAndRotation(4.0F, -7.0F, 3.0F, 0.08748195F, 0.0F, 0.66104317F));
        torso.addOrReplaceChild("war_blade_r_2_0", CubeListBuilder.create().texOffs(1472, 320).addBox(-1.4F, -12.767145F, -1.4F, 2.8F, 12.767145F, 2.8F), PartPose.offsetAndRotation(4.0F, -4.0F, 3.0F, 0.07840635F, 0.0F, 0.7853982F));
        torso.addOrReplaceChild("g6_furnace", CubeListBuilder.create().texOffs(1292, 452).addBox(-4.0F, -3.0F, -2.0F, 8.0F, 6.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -5.0F, -3.0F, 0.0F, 0.0F, 0.0F));
        // This segment tilts back by -0.1798535 rad around x.
        PartDefinition war_chimney_0 = torso.addOrReplaceChild("war_chimney_0", CubeListBuilder.create().texOffs(1472, 292).addBox(-1.75F, -11.18034F, -1.75F, 3.5F, 11.18034F, 3.5F), PartPose.offsetAndRotation(0.0F, -11.0F, 4.0F, -0.1798535F, 0.0F, 0.0F));
        // The offset of -11.18034 equals the first segment's height, so this segment pivots at its
        // top. Its x tilt of 0.37724906 is added on top of the parent's -0.1798535.
        war_chimney_0.addOrReplaceChild("war_chimney_1", CubeListBuilder.create().texOffs(1472, 320).addBox(-1.525F, -5.0990195F, -1.525F, 3.05F, 5.0990195F, 3.05F), PartPose.offsetAndRotation(0.0F, -11.18034F, 0.0F, 0.37724906F, 0.0F, 0.0F));

        // The 1536 by 1024 texture size is used to map every texOffs above, such as (1472, 320),
        // onto the sheet.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
