/*
 * Builds the layer definition for one humanoid model: a single static factory fills a
 * MeshDefinition with a tree of named parts and pairs it with a 1536 by 1024 texture size. Each
 * addOrReplaceChild attaches a part to the PartDefinition it is called on, so a child's PartPose
 * offset and rotation are measured from its parent's pivot and the child follows the parent's
 * motion. The torso is the only root child; head, limbs, back pieces and two three-segment chains
 * hang from it, with eye, crest and wrist seals one level deeper.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptJusticiarGeometry
{
    /**
     * Private so the class only holds the static factory.
     */
    private CorruptJusticiarGeometry()
    {
    }

    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // Each texOffs sets the UV corner for the boxes after it, and addBox takes a min corner,
        // then a size. In the standard cube unwrap a box of width w, height h and depth d uses
        // 2(w+d) by d+h texels, so the 9x12x5 box at (1036,524) spans u 1036 to 1064 and v 524 to
        // 541, inside the sheet.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(1036, 524).addBox(-4.5F, -11.0F, -2.5F, 9.0F, 12.0F, 5.0F).texOffs(1060, 554).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(1216, 576).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Offset y -12 from the torso pivot at 11 puts the head pivot at model y -1, level with
        // the torso box's top face. The z rotation of -0.08726646 radians is a fixed 5 degree
        // tilt.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(1036, 524).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(1216, 548).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));

        // Sibling names must differ: a repeated name under the same parent replaces the earlier
        // part instead of adding one.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(1216, 548).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(1152, 714).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        bone_head.addOrReplaceChild("g5_verdict", CubeListBuilder.create().texOffs(1072, 708).addBox(-6.0F, 0.0F, -6.0F, 12.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -6.0F, 1.0F, 0.0F, 0.0F, 0.0F));

        // Pivot at the torso's shoulder (x -6, y -9) with a 12 degree lean (0.20943952 radians);
        // the boxes hang down from y 0, so turning this part swings the whole arm.
        PartDefinition bone_left_arm = bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(1036, 524).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1216, 548).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1216, 576).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1216, 520).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1216, 548).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

        bone_left_arm.addOrReplaceChild("g9_wrist_seal_l", CubeListBuilder.create().texOffs(1216, 520).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(0.0F, 15.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(1084, 584).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1036, 524).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1216, 548).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition bone_right_arm = bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(1084, 584).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(1216, 520).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(1216, 548).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(1216, 576).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(1216, 520).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

        bone_right_arm.addOrReplaceChild("g9_wrist_seal_r", CubeListBuilder.create().texOffs(1216, 548).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(0.0F, 15.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(1060, 554).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(1084, 584).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(1216, 520).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(1216, 548).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(1108, 708).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // Each segment's box runs from local y -length to 0, and the next segment is offset by
        // that same -length (8.717798 here), so its pivot sits at this segment's tip; changing a
        // length without its child's offset opens a gap.
        PartDefinition bone_chain_l_0 = bone_torso.addOrReplaceChild("chain_l_0", CubeListBuilder.create().texOffs(1216, 576).addBox(-0.9F, -8.717798F, -0.9F, 1.8F, 8.717798F, 1.8F), PartPose.offsetAndRotation(-4.0F, -11.0F, 1.0F, -0.23147736F, 0.0F, -0.7853982F));

        PartDefinition bone_chain_l_1 = bone_chain_l_0.addOrReplaceChild("chain_l_1", CubeListBuilder.create().texOffs(1216, 520).addBox(-0.675F, -7.615773F, -0.675F, 1.35F, 7.615773F, 1.35F), PartPose.offsetAndRotation(0.0F, -8.717798F, 0.0F, 0.08731505F, 0.21465173F, -1.1808767F));

        bone_chain_l_1.addOrReplaceChild("chain_l_2", CubeListBuilder.create().texOffs(1216, 548).addBox(-0.45F, -12.083046F, -0.45F, 0.9F, 12.083046F, 0.9F), PartPose.offsetAndRotation(-0.0F, -7.615773F, 0.0F, 0.08285536F, 0.0F, -1.0827633F));

        bone_torso.addOrReplaceChild("g6_scale_l", CubeListBuilder.create().texOffs(1108, 708).addBox(-4.0F, 1.0F, -3.0F, 8.0F, 2.0F, 7.0F), PartPose.offsetAndRotation(-16.0F, -4.0F, 1.0F, 0.0F, 0.0F, 0.0F));

        // Mirrors the left chain: x offset and the y and z rotations are negated at each level.
        PartDefinition bone_chain_r_0 = bone_torso.addOrReplaceChild("chain_r_0", CubeListBuilder.create().texOffs(1216, 520).addBox(-0.9F, -8.717798F, -0.9F, 1.8F, 8.717798F, 1.8F), PartPose.offsetAndRotation(4.0F, -11.0F, 1.0F, -0.23147736F, 0.0F, 0.7853982F));

        PartDefinition bone_chain_r_1 = bone_chain_r_0.addOrReplaceChild("chain_r_1", CubeListBuilder.create().texOffs(1216, 548).addBox(-0.675F, -7.615773F, -0.675F, 1.35F, 7.615773F, 1.35F), PartPose.offsetAndRotation(0.0F, -8.717798F, 0.0F, 0.08731505F, -0.21465173F, 1.1808767F));

        bone_chain_r_1.addOrReplaceChild("chain_r_2", CubeListBuilder.create().texOffs(1216, 576).addBox(-0.45F, -12.083046F, -0.45F, 0.9F, 12.083046F, 0.9F), PartPose.offsetAndRotation(0.0F, -7.615773F, 0.0F, 0.08285536F, 0.0F, 1.0827633F));

        bone_torso.addOrReplaceChild("g6_scale_r", CubeListBuilder.create().texOffs(1036, 708).addBox(-4.0F, 1.0F, -3.0F, 8.0F, 2.0F, 7.0F), PartPose.offsetAndRotation(16.0F, -4.0F, 1.0F, 0.0F, 0.0F, 0.0F));

        // The texture size turns texOffs into UV fractions, so it must match the bound sheet.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
