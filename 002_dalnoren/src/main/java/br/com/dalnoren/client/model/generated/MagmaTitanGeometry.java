/*
 * Builds a humanoid part tree on a 192x128 texture. An empty root pivot at y 24 holds a single
 * body, and six parts hang from the body: head, focus, two arms and two legs. No pose carries a
 * rotation, so the resting shape comes only from pivot offsets and box coordinates. Each child's
 * offset is measured from its parent's pivot, so moving the body moves everything attached to it.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometry-only layer definition for the Magma Titan model (192x128 texture).
 */
public final class MagmaTitanGeometry {
    /**
     * Each call builds a new mesh. Y grows downward in model space, so negative box y values
     * extend above a part's pivot.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The root holds no boxes. Its y 24 offset sets ground level, and the leg offsets below
        // depend on it.
        PartDefinition bone_root = root.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(128, 64).addBox(-8.0F, -22.0F, -5.0F, 16.0F, 19.0F, 10.0F).texOffs(64, 64).addBox(-1.3F, -19.0F, -5.2F, 2.6F, 14.0F, 0.3F), PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(128, 64).addBox(-4.0F, -6.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(64, 64).addBox(-3.0F, -2.0F, -4.2F, 6.0F, 1.0F, 0.4F), PartPose.offsetAndRotation(0.0F, -22.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The focus pivot sits on the body's front face at z -5. Its box spans z -0.8..0.2, so it
        // stands just proud of the chest.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(64, 64).addBox(-2.0F, -2.0F, -0.8F, 4.0F, 5.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -13.0F, -5.0F, 0.0F, 0.0F, 0.0F));
        bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(128, 64).addBox(0.0F, -4.0F, -4.0F, 5.0F, 7.0F, 8.0F).texOffs(128, 64).addBox(1.0F, 2.0F, -3.0F, 4.0F, 14.0F, 6.0F).texOffs(64, 64).addBox(0.0F, 14.0F, -4.0F, 6.0F, 6.0F, 8.0F), PartPose.offsetAndRotation(7.0F, -19.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The leg pivot is at absolute y 24 - 9 - 4 = 11. The foot box ends 13 below it, so the
        // soles land exactly on the ground set by the root.
        bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create().texOffs(128, 64).addBox(-2.5F, 0.0F, -3.0F, 5.5F, 12.0F, 6.0F).texOffs(128, 64).addBox(-3.0F, 10.0F, -5.0F, 7.0F, 3.0F, 9.0F), PartPose.offsetAndRotation(4.0F, -4.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This arm mirrors the left one in x: each box's x range is negated (0..5 becomes -5..0),
        // and the pivot moves to -7.
        bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(128, 64).addBox(-5.0F, -4.0F, -4.0F, 5.0F, 7.0F, 8.0F).texOffs(128, 64).addBox(-5.0F, 2.0F, -3.0F, 4.0F, 14.0F, 6.0F).texOffs(64, 64).addBox(-6.0F, 14.0F, -4.0F, 6.0F, 6.0F, 8.0F), PartPose.offsetAndRotation(-7.0F, -19.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create().texOffs(128, 64).addBox(-3.0F, 0.0F, -3.0F, 5.5F, 12.0F, 6.0F).texOffs(128, 64).addBox(-4.0F, 10.0F, -5.0F, 7.0F, 3.0F, 9.0F), PartPose.offsetAndRotation(-4.0F, -4.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 192, 128);
    }

    private MagmaTitanGeometry() {}
}
