/*
 * Builds a four-legged, winged creature as a part tree on a 192x128 texture. An empty root pivot
 * at y 24 holds the body, which carries a neck-to-head chain, four legs, two two-segment wings and
 * a two-segment tail; the head also carries a jaw and a focus part. Each child's offset is
 * measured from its parent's pivot, so a parent's pose moves its whole branch. Only the wing
 * segments have a resting rotation. Boxes with the same texOffs sample the same texels.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometry-only layer definition for the Mind Dragon model (192x128 texture).
 */
public final class MindDragonGeometry {
    /**
     * Each call returns a new definition. Y grows downward in model space, so boxes with negative
     * y extend above their pivot.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition bone_root = root.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The body pivot sits at absolute y 20 and z 1. Its box spans y -3..2 and z -5..5 around
        // that point.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-3.5F, -3.0F, -5.0F, 7.0F, 5.0F, 10.0F), PartPose.offsetAndRotation(0.0F, -4.0F, 1.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_neck = bone_body.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -2.0F, -5.0F, 4.0F, 3.5F, 5.0F), PartPose.offsetAndRotation(0.0F, -1.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // The neck pivot is 4 ahead of the body pivot and the head pivot is 4 ahead of that, so
        // the snout box, which reaches z -8, ends 16 units in front of the body pivot. The
        // 0.3-wide plates straddle the head's side faces at x 3 and -3. The two 0,64 boxes rise to
        // y -6 above the head.
        PartDefinition bone_head = bone_neck.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -2.5F, -4.0F, 6.0F, 4.0F, 5.0F).texOffs(0, 0).addBox(-2.2F, -0.5F, -8.0F, 4.4F, 2.5F, 5.0F).texOffs(128, 64).addBox(2.9F, -1.0F, -3.0F, 0.3F, 1.0F, 2.0F).texOffs(0, 64).addBox(2.0F, -6.0F, 0.0F, 0.8F, 4.0F, 2.0F).texOffs(128, 64).addBox(-3.2F, -1.0F, -3.0F, 0.3F, 1.0F, 2.0F).texOffs(0, 64).addBox(-2.8F, -6.0F, 0.0F, 0.8F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -1.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // A pivot at y 1.5 is the head box's underside (-2.5 + 4), so the jaw hangs directly below
        // the head and rotates about its rear end at z 0.
        bone_head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(64, 0).addBox(-2.0F, 0.0F, -7.0F, 4.0F, 1.0F, 7.0F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_head.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(128, 64).addBox(-1.7F, -2.5F, -3.0F, 3.4F, 2.5F, 4.0F).texOffs(128, 64).addBox(-2.0F, -3.5F, -2.0F, 1.0F, 1.5F, 2.0F).texOffs(128, 64).addBox(-0.6F, -4.5F, -2.0F, 1.0F, 2.5F, 2.0F).texOffs(128, 64).addBox(0.8F, -3.5F, -2.0F, 1.0F, 1.5F, 2.0F), PartPose.offsetAndRotation(0.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The leg pivot is 1 below the body pivot, at absolute y 21. The foot box's bottom at y 3
        // puts the sole at 21 + 3 = 24, the root's ground level. All four legs use these same box
        // offsets.
        bone_body.addOrReplaceChild("fore_left", CubeListBuilder.create().texOffs(0, 0).addBox(-0.2F, -0.5F, -1.0F, 2.2F, 2.8F, 2.0F).texOffs(0, 64).addBox(0.0F, 2.0F, -2.0F, 2.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(3.0F, 1.0F, -3.0F, 0.0F, 0.0F, 0.0F));
        bone_body.addOrReplaceChild("hind_left", CubeListBuilder.create().texOffs(0, 0).addBox(-0.2F, -0.5F, -1.0F, 2.2F, 2.8F, 2.0F).texOffs(0, 64).addBox(0.0F, 2.0F, -2.0F, 2.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(3.0F, 1.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // Angles are in radians. About 8 degrees of yaw and -12 degrees of roll angle the wing out
        // from the flank. The tip attaches 10 along the spar and yaws a further 20 degrees.
        PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -0.5F, -1.0F, 11.0F, 1.0F, 1.0F).texOffs(128, 64).addBox(1.0F, -0.3F, 0.0F, 10.0F, 0.6F, 7.0F), PartPose.offsetAndRotation(2.0F, -2.0F, -1.0F, 0.0F, 0.13962634F, -0.20943952F));
        bone_wing_left.addOrReplaceChild("wing_left_tip", CubeListBuilder.create().texOffs(128, 64).addBox(0.0F, -0.4F, 0.0F, 9.0F, 0.8F, 4.0F), PartPose.offsetAndRotation(10.0F, 0.0F, 0.0F, 0.0F, 0.34906584F, 0.0F));
        bone_body.addOrReplaceChild("fore_right", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -0.5F, -1.0F, 2.2F, 2.8F, 2.0F).texOffs(0, 64).addBox(-2.0F, 2.0F, -2.0F, 2.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(-3.0F, 1.0F, -3.0F, 0.0F, 0.0F, 0.0F));
        bone_body.addOrReplaceChild("hind_right", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -0.5F, -1.0F, 2.2F, 2.8F, 2.0F).texOffs(0, 64).addBox(-2.0F, 2.0F, -2.0F, 2.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(-3.0F, 1.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // This wing mirrors the left one across x. Box x ranges and the pivot x are negated, and
        // so are the yaw and roll, because reflecting in x flips rotations about the y and z axes.
        // Any edit to one side needs the same change, with flipped signs, on the other.
        PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right", CubeListBuilder.create().texOffs(0, 0).addBox(-11.0F, -0.5F, -1.0F, 11.0F, 1.0F, 1.0F).texOffs(128, 64).addBox(-11.0F, -0.3F, 0.0F, 10.0F, 0.6F, 7.0F), PartPose.offsetAndRotation(-2.0F, -2.0F, -1.0F, 0.0F, -0.13962634F, 0.20943952F));
        bone_wing_right.addOrReplaceChild("wing_right_tip", CubeListBuilder.create().texOffs(128, 64).addBox(-9.0F, -0.4F, 0.0F, 9.0F, 0.8F, 4.0F), PartPose.offsetAndRotation(-10.0F, 0.0F, 0.0F, 0.0F, -0.34906584F, 0.0F));
        PartDefinition bone_tail = bone_body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(0, 0).addBox(-1.8F, -1.0F, 0.0F, 3.6F, 2.2F, 11.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        // The tip pivot at z 10 lies 1 unit inside the tail box's far end at z 11, so the two
        // segments overlap by 1.
        bone_tail.addOrReplaceChild("tail_tip", CubeListBuilder.create().texOffs(128, 64).addBox(-0.7F, -0.5F, 0.0F, 1.4F, 1.3F, 9.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 192, 128);
    }

    /**
     * The private constructor leaves createLayer as the only entry point.
     */
    private MindDragonGeometry() {}
}
