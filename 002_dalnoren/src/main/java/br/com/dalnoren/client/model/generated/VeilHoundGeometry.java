/*
 * Builds a four-legged model with head, jaw, tail and a thin focus bar, returned as a
 * LayerDefinition sized for a 192×128 texture. The body hangs from a root at y 24, and the head,
 * four legs and tail are children of the body. The jaw and focus bar are children of the head, so
 * poses compose down that chain, and no part is rotated at rest.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class VeilHoundGeometry {
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.00F, 24.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // Body pivot lands at y = 24 − 9 = 15. These boxes use the plain addBox form, with no
        // deformation or texture scale.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-4.00F, -6.00F, -6.00F, 8.00F, 8.00F, 13.00F).texOffs(64, 0).addBox(-3.30F, -1.00F, -6.50F, 6.60F, 4.50F, 6.50F), PartPose.offsetAndRotation(0.00F, -9.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        // Many boxes here and below reuse texOffs (0,0) or (64,0), so they sample overlapping
        // texture regions. The last two boxes reflect each other across x (1.5..2.8 and
        // −2.8..−1.5).
        PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(64, 0).addBox(-3.00F, -3.00F, -8.00F, 6.00F, 5.00F, 8.00F).texOffs(64, 0).addBox(-2.00F, 0.00F, -13.00F, 4.00F, 2.50F, 6.00F).texOffs(0, 0).addBox(1.50F, -8.00F, -2.00F, 1.30F, 5.00F, 2.00F).texOffs(0, 0).addBox(-2.80F, -8.00F, -2.00F, 1.30F, 5.00F, 2.00F), PartPose.offsetAndRotation(0.00F, -4.00F, -5.00F, 0.00F, 0.00F, 0.00F));
        bone_head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(64, 0).addBox(-1.80F, 0.00F, -9.00F, 3.60F, 2.00F, 9.00F), PartPose.offsetAndRotation(0.00F, 2.00F, -2.00F, 0.00F, 0.00F, 0.00F));
        bone_head.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(0, 64).addBox(-3.15F, 0.00F, -2.00F, 6.30F, 1.00F, 1.00F), PartPose.offsetAndRotation(0.00F, -1.00F, -4.00F, 0.00F, 0.00F, 0.00F));
        // Each leg pivot is 1 above the body pivot, at y 14. The foot box ends at 8.2 + 1.8 = 10,
        // putting the bottom at y 24, level with the root. Right legs reflect these x ranges
        // (−1..1.2 becomes −1.2..1).
        bone_body.addOrReplaceChild("fore_left", CubeListBuilder.create().texOffs(0, 0).addBox(-1.00F, 0.00F, -1.20F, 2.20F, 9.00F, 2.40F).texOffs(64, 0).addBox(-1.00F, 8.20F, -3.00F, 2.80F, 1.80F, 4.50F), PartPose.offsetAndRotation(3.00F, -1.00F, -4.00F, 0.00F, 0.00F, 0.00F));
        bone_body.addOrReplaceChild("hind_left", CubeListBuilder.create().texOffs(0, 0).addBox(-1.00F, 0.00F, -1.20F, 2.20F, 9.00F, 2.40F).texOffs(64, 0).addBox(-1.00F, 8.20F, -3.00F, 2.80F, 1.80F, 4.50F), PartPose.offsetAndRotation(3.00F, -1.00F, 5.00F, 0.00F, 0.00F, 0.00F));
        bone_body.addOrReplaceChild("fore_right", CubeListBuilder.create().texOffs(0, 0).addBox(-1.20F, 0.00F, -1.20F, 2.20F, 9.00F, 2.40F).texOffs(64, 0).addBox(-1.80F, 8.20F, -3.00F, 2.80F, 1.80F, 4.50F), PartPose.offsetAndRotation(-3.00F, -1.00F, -4.00F, 0.00F, 0.00F, 0.00F));
        bone_body.addOrReplaceChild("hind_right", CubeListBuilder.create().texOffs(0, 0).addBox(-1.20F, 0.00F, -1.20F, 2.20F, 9.00F, 2.40F).texOffs(64, 0).addBox(-1.80F, 8.20F, -3.00F, 2.80F, 1.80F, 4.50F), PartPose.offsetAndRotation(-3.00F, -1.00F, 5.00F, 0.00F, 0.00F, 0.00F));
        // The tail starts at z 6, and its end box (z 12..17) overlaps the 14-long shaft by 2.
        bone_body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(0, 0).addBox(-1.00F, -1.00F, 0.00F, 2.00F, 3.00F, 14.00F).texOffs(64, 0).addBox(-1.70F, -1.20F, 12.00F, 3.40F, 3.40F, 5.00F), PartPose.offsetAndRotation(0.00F, -3.00F, 6.00F, 0.00F, 0.00F, 0.00F));

        // UVs are normalised against this 192×128 size, so it has to agree with the texture
        // layout.
        return LayerDefinition.create(mesh, 192, 128);
    }

    private VeilHoundGeometry() {}
}
