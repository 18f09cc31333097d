/*
 * Builds the layer definition for a humanoid model with winged back appendages: one static factory
 * fills a MeshDefinition with a part tree under a single torso root and wraps it with a 1536 by
 * 1024 texture size. Every part is added with addOrReplaceChild on its parent, so its PartPose is
 * relative to that parent's pivot and it moves with it. Besides head, limbs, spine and lower
 * piece, each side carries four two-segment wing struts plus a flat membrane, all attached to the
 * torso.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptMoonGeometry
{
    /**
     * Private so the class is only a holder for the static factory.
     */
    private CorruptMoonGeometry()
    {
    }

    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // The torso is 10 wide, one wider than the similar torso box in CorruptJusticiarGeometry;
        // with the standard unwrap its 10x12x5 box at (524,780) covers u 524 to 554 and v 780 to
        // 797.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(524, 780).addBox(-5.0F, -11.0F, -2.5F, 10.0F, 12.0F, 5.0F).texOffs(548, 810).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(704, 832).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The fourth box, at z -5.1, sits just in front of the other face boxes so it draws over
        // them. The head is offset -12 from the torso pivot at 11, giving a head pivot at model y
        // -1, with a 5 degree z tilt.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(524, 780).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(704, 804).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F).texOffs(704, 776).addBox(-2.0F, -1.0F, -5.1F, 4.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));

        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(704, 804).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(640, 970).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(524, 780).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(704, 804).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(704, 832).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(704, 776).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(704, 804).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(572, 840).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(524, 780).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(704, 804).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(572, 840).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(704, 776).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(704, 804).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(704, 832).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(704, 776).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(548, 810).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(572, 840).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(704, 776).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(704, 804).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(596, 964).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // The four left struts share one pivot (-4,-10,3) and one base rotation, so they fan out
        // only through their second segments. Each first box extends from local y -10.198039 to 0
        // and the child is offset by that same amount, so the joint sits at the first segment's
        // tip. The struts differ by index: thickness 1.8, 2.0, 2.2, 2.4 and tip length 13.45,
        // 15.65, 18.68, 22.20.
        PartDefinition bone_bloodwing_l_0_0 = bone_torso.addOrReplaceChild("bloodwing_l_0_0", CubeListBuilder.create().texOffs(704, 776).addBox(-0.9F, -10.198039F, -0.9F, 1.8F, 10.198039F, 1.8F), PartPose.offsetAndRotation(-4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, -0.9272952F));

        // The z rotation grows more negative with index (-1.48 here, -2.09 by strut 3), which
        // spreads the tips. Retuning one strut means editing both its base and tip lines, since
        // nothing ties them together.
        bone_bloodwing_l_0_0.addOrReplaceChild("bloodwing_l_0_1", CubeListBuilder.create().texOffs(704, 804).addBox(-0.675F, -13.453624F, -0.675F, 1.35F, 13.453624F, 1.35F), PartPose.offsetAndRotation(-0.0F, -10.198039F, 0.0F, 0.01783717F, 0.19659846F, -1.4797232F));

        PartDefinition bone_bloodwing_l_1_0 = bone_torso.addOrReplaceChild("bloodwing_l_1_0", CubeListBuilder.create().texOffs(704, 832).addBox(-1.0F, -10.198039F, -1.0F, 2.0F, 10.198039F, 2.0F), PartPose.offsetAndRotation(-4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, -0.9272952F));

        bone_bloodwing_l_1_0.addOrReplaceChild("bloodwing_l_1_1", CubeListBuilder.create().texOffs(704, 776).addBox(-0.775F, -15.652476F, -0.775F, 1.55F, 15.652476F, 1.55F), PartPose.offsetAndRotation(-0.0F, -10.198039F, 0.0F, -0.03576183F, 0.19417058F, -1.7541331F));

        PartDefinition bone_bloodwing_l_2_0 = bone_torso.addOrReplaceChild("bloodwing_l_2_0", CubeListBuilder.create().texOffs(704, 804).addBox(-1.1F, -10.198039F, -1.1F, 2.2F, 10.198039F, 2.2F), PartPose.offsetAndRotation(-4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, -0.9272952F));

        bone_bloodwing_l_2_0.addOrReplaceChild("bloodwing_l_2_1", CubeListBuilder.create().texOffs(704, 832).addBox(-0.875F, -18.681541F, -0.875F, 1.75F, 18.681541F, 1.75F), PartPose.offsetAndRotation(-0.0F, -10.198039F, 0.0F, -0.07267093F, 0.18369403F, -1.9500469F));

        PartDefinition bone_bloodwing_l_3_0 = bone_torso.addOrReplaceChild("bloodwing_l_3_0", CubeListBuilder.create().texOffs(704, 776).addBox(-1.2F, -10.198039F, -1.2F, 2.4F, 10.198039F, 2.4F), PartPose.offsetAndRotation(-4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, -0.9272952F));

        bone_bloodwing_l_3_0.addOrReplaceChild("bloodwing_l_3_1", CubeListBuilder.create().texOffs(704, 804).addBox(-0.975F, -22.203604F, -0.975F, 1.95F, 22.203604F, 1.95F), PartPose.offsetAndRotation(-0.0F, -10.198039F, 0.0F, -0.09697636F, 0.17220277F, -2.0871468F));

        // Flat 0.8-deep panel behind the struts at x -12, z 5, tilted 18 degrees (0.31415927
        // radians). It is a direct torso child, so it does not bend with the struts.
        bone_torso.addOrReplaceChild("g6_membrane_l", CubeListBuilder.create().texOffs(596, 964).addBox(-4.0F, -5.0F, -0.4F, 8.0F, 17.0F, 0.8F), PartPose.offsetAndRotation(-12.0F, -9.0F, 5.0F, 0.0F, 0.0F, 0.31415927F));

        // The right struts mirror the left ones: x offset and the y and z rotations are negated,
        // while the x rotations and box sizes stay the same.
        PartDefinition bone_bloodwing_r_0_0 = bone_torso.addOrReplaceChild("bloodwing_r_0_0", CubeListBuilder.create().texOffs(704, 776).addBox(-0.9F, -10.198039F, -0.9F, 1.8F, 10.198039F, 1.8F), PartPose.offsetAndRotation(4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, 0.9272952F));

        bone_bloodwing_r_0_0.addOrReplaceChild("bloodwing_r_0_1", CubeListBuilder.create().texOffs(704, 804).addBox(-0.675F, -13.453624F, -0.675F, 1.35F, 13.453624F, 1.35F), PartPose.offsetAndRotation(0.0F, -10.198039F, 0.0F, 0.01783717F, -0.19659846F, 1.4797232F));

        PartDefinition bone_bloodwing_r_1_0 = bone_torso.addOrReplaceChild("bloodwing_r_1_0", CubeListBuilder.create().texOffs(704, 832).addBox(-1.0F, -10.198039F, -1.0F, 2.0F, 10.198039F, 2.0F), PartPose.offsetAndRotation(4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, 0.9272952F));

        bone_bloodwing_r_1_0.addOrReplaceChild("bloodwing_r_1_1", CubeListBuilder.create().texOffs(704, 776).addBox(-0.775F, -15.652476F, -0.775F, 1.55F, 15.652476F, 1.55F), PartPose.offsetAndRotation(0.0F, -10.198039F, 0.0F, -0.03576183F, -0.19417058F, 1.7541331F));

        PartDefinition bone_bloodwing_r_2_0 = bone_torso.addOrReplaceChild("bloodwing_r_2_0", CubeListBuilder.create().texOffs(704, 804).addBox(-1.1F, -10.198039F, -1.1F, 2.2F, 10.198039F, 2.2F), PartPose.offsetAndRotation(4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, 0.9272952F));

        bone_bloodwing_r_2_0.addOrReplaceChild("bloodwing_r_2_1", CubeListBuilder.create().texOffs(704, 832).addBox(-0.875F, -18.681541F, -0.875F, 1.75F, 18.681541F, 1.75F), PartPose.offsetAndRotation(0.0F, -10.198039F, 0.0F, -0.07267093F, -0.18369403F, 1.9500469F));

        PartDefinition bone_bloodwing_r_3_0 = bone_torso.addOrReplaceChild("bloodwing_r_3_0", CubeListBuilder.create().texOffs(704, 776).addBox(-1.2F, -10.198039F, -1.2F, 2.4F, 10.198039F, 2.4F), PartPose.offsetAndRotation(4.0F, -10.0F, 3.0F, -0.19739556F, 0.0F, 0.9272952F));

        bone_bloodwing_r_3_0.addOrReplaceChild("bloodwing_r_3_1", CubeListBuilder.create().texOffs(704, 804).addBox(-0.975F, -22.203604F, -0.975F, 1.95F, 22.203604F, 1.95F), PartPose.offsetAndRotation(0.0F, -10.198039F, 0.0F, -0.09697636F, -0.17220277F, 2.0871468F));

        // Mirror of g6_membrane_l with x and z rotation negated.
        bone_torso.addOrReplaceChild("g6_membrane_r", CubeListBuilder.create().texOffs(596, 964).addBox(-4.0F, -5.0F, -0.4F, 8.0F, 17.0F, 0.8F), PartPose.offsetAndRotation(12.0F, -9.0F, 5.0F, 0.0F, 0.0F, -0.31415927F));

        // The 1536 by 1024 size divides every texOffs into UV fractions, so it must match the
        // texture the renderer binds.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
