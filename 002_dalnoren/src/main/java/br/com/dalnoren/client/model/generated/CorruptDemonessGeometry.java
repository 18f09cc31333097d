/*
 * Builds a bone-only layer whose parts have empty cube lists, so the model can be posed or have
 * parts toggled but draws nothing. createLayer makes a fresh mesh each call and hangs one torso
 * pivot under the mesh root. It then attaches single bones and two-segment chains to that torso
 * and wraps the mesh with its texture size. No state outlives the call, so calls need no order.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Blank placeholder mesh: the generated art for the corrupted demoness is missing. It keeps the
 * head, limb, spine and lower_maw bones of the other corrupted forms and every part that
 * CorruptionGeometry.gates("demoness") names, all without boxes.
 */
public final class CorruptDemonessGeometry {
    /**
     * The private constructor stops instances, leaving createLayer as the only entry point.
     */
    private CorruptDemonessGeometry() {
    }

    /**
     * Each bone name is the key later lookups use. Adding a second child with the same name under
     * one parent would replace the first one and everything under it.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The torso is the root's only child, so every other pose here is relative to the torso
        // pivot.
        PartDefinition meshRoot = mesh.getRoot();

        // The torso pivot sits at y 11 in model space, as in the other corrupted forms.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Offsets add along the parent chain. The head pivot lands at 11 - 12 = -1 in model space,
        // above the torso because y grows downward.
        bone_torso.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The arms sit at x ±6 and y -9, which is model y 2. The left side takes negative x here
        // and throughout.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The legs sit at x ±2.5 and y 1, which is model y 12, just below the torso pivot.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The spine shares the arms' height of y -9 but sits 3 units back in z.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // The lower maw sits 4 units forward in z, on the opposite side from the spine and the
        // hair.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // Each second segment hangs from its first segment, so a gate on the first also carries
        // the second. The right side mirrors the left in x.
        PartDefinition bone_mirror_leg_l_0_0 = bone_torso.addOrReplaceChild("mirror_leg_l_0_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, -6.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // A zero offset puts the second segment exactly on the first one's pivot. Rotating the
        // first segment moves both, while rotating the second turns only itself about that same
        // point.
        bone_mirror_leg_l_0_0.addOrReplaceChild("mirror_leg_l_0_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The four left legs step 2 apart in y: -6, -4, -2 and 0, which is model y 5, 7, 9 and 11.
        // All of them share x -4 and z 3.
        PartDefinition bone_mirror_leg_l_1_0 = bone_torso.addOrReplaceChild("mirror_leg_l_1_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, -4.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_l_1_0.addOrReplaceChild("mirror_leg_l_1_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_mirror_leg_l_2_0 = bone_torso.addOrReplaceChild("mirror_leg_l_2_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, -2.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_l_2_0.addOrReplaceChild("mirror_leg_l_2_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_mirror_leg_l_3_0 = bone_torso.addOrReplaceChild("mirror_leg_l_3_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, 0.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_l_3_0.addOrReplaceChild("mirror_leg_l_3_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The hair roots sit at y -18, model y -7, which is 6 above the head pivot. They step
        // outward in x at -2, -3 and -4, all 2 back in z.
        PartDefinition bone_hair_l_0_0 = bone_torso.addOrReplaceChild("hair_l_0_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.0F, -18.0F, 2.0F, 0.0F, 0.0F, 0.0F));
        bone_hair_l_0_0.addOrReplaceChild("hair_l_0_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_hair_l_1_0 = bone_torso.addOrReplaceChild("hair_l_1_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.0F, -18.0F, 2.0F, 0.0F, 0.0F, 0.0F));
        bone_hair_l_1_0.addOrReplaceChild("hair_l_1_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_hair_l_2_0 = bone_torso.addOrReplaceChild("hair_l_2_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, -18.0F, 2.0F, 0.0F, 0.0F, 0.0F));
        bone_hair_l_2_0.addOrReplaceChild("hair_l_2_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right chains copy the left ones with only the x sign flipped, e.g. -4 becomes 4.
        // Changing one side means changing its mirror to keep the symmetry.
        PartDefinition bone_mirror_leg_r_0_0 = bone_torso.addOrReplaceChild("mirror_leg_r_0_0", CubeListBuilder.create(), PartPose.offsetAndRotation(4.0F, -6.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_r_0_0.addOrReplaceChild("mirror_leg_r_0_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_mirror_leg_r_1_0 = bone_torso.addOrReplaceChild("mirror_leg_r_1_0", CubeListBuilder.create(), PartPose.offsetAndRotation(4.0F, -4.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_r_1_0.addOrReplaceChild("mirror_leg_r_1_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_mirror_leg_r_2_0 = bone_torso.addOrReplaceChild("mirror_leg_r_2_0", CubeListBuilder.create(), PartPose.offsetAndRotation(4.0F, -2.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_r_2_0.addOrReplaceChild("mirror_leg_r_2_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_mirror_leg_r_3_0 = bone_torso.addOrReplaceChild("mirror_leg_r_3_0", CubeListBuilder.create(), PartPose.offsetAndRotation(4.0F, 0.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        bone_mirror_leg_r_3_0.addOrReplaceChild("mirror_leg_r_3_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right hair mirrors the left at x 2, 3 and 4, with the same y -18 and z 2.
        PartDefinition bone_hair_r_0_0 = bone_torso.addOrReplaceChild("hair_r_0_0", CubeListBuilder.create(), PartPose.offsetAndRotation(2.0F, -18.0F, 2.0F, 0.0F, 0.0F, 0.0F));
        bone_hair_r_0_0.addOrReplaceChild("hair_r_0_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_hair_r_1_0 = bone_torso.addOrReplaceChild("hair_r_1_0", CubeListBuilder.create(), PartPose.offsetAndRotation(3.0F, -18.0F, 2.0F, 0.0F, 0.0F, 0.0F));
        bone_hair_r_1_0.addOrReplaceChild("hair_r_1_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_hair_r_2_0 = bone_torso.addOrReplaceChild("hair_r_2_0", CubeListBuilder.create(), PartPose.offsetAndRotation(4.0F, -18.0F, 2.0F, 0.0F, 0.0F, 0.0F));
        // Insertion order has no effect on lookups by name. The hair and legs can be reordered,
        // but each second segment must still be added to its own first segment.
        bone_hair_r_2_0.addOrReplaceChild("hair_r_2_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The same 1536×1024 texture size as the other corrupted forms.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
