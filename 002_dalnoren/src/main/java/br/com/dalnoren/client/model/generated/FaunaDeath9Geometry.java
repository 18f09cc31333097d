/*
 * Builds the part tree for a small figure and returns it as a LayerDefinition sized for a 192 by
 * 128 texture. An empty root at the ground line carries a body, and the head, a front piece, the
 * two arms and the two ribbons each hang directly off that body. Each part's pose is therefore
 * relative to the body.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class FaunaDeath9Geometry {
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition meshRoot = mesh.getRoot();

		// The root has no boxes and is offset to y 24, so the offsets of everything below are
		// measured up from the ground line.
		PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The body pivot lands at y 18. The three flat slats share one size and are stacked at y
		// 0.6, -0.4 and -1.4, one unit apart with 0.6 gaps between their 0.4-thick boxes.
		PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(64, 0).addBox(-0.5F, -3.0F, -0.2F, 1.0F, 6.0F, 1.0F)
				.texOffs(64, 0).addBox(-2.6F, 0.6F, -0.8F, 5.2F, 0.4F, 1.7F)
				.texOffs(64, 0).addBox(-2.6F, -0.4F, -0.8F, 5.2F, 0.4F, 1.7F)
				.texOffs(64, 0).addBox(-2.6F, -1.4F, -0.8F, 5.2F, 0.4F, 1.7F), PartPose.offsetAndRotation(0.0F, -6.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The two small front boxes span x -1.5 to -0.4 and 0.4 to 1.5, mirror images about x 0 on
		// the head's front face.
		bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(64, 0).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 3.0F)
				.texOffs(128, 0).addBox(-1.5F, 0.0F, -2.3F, 1.1F, 1.0F, 0.4F)
				.texOffs(128, 0).addBox(0.4F, 0.0F, -2.3F, 1.1F, 1.0F, 0.4F), PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(128, 0).addBox(-0.6F, -1.0F, -0.5F, 1.2F, 2.0F, 0.8F), PartPose.offsetAndRotation(0.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F));

		// Arm boxes start at the pivot and grow outward. This one runs x 0 to 1.5 from a pivot at
		// +2; the right arm runs -1.5 to 0 from -2. Each therefore sits just outside the body on
		// its own side.
		bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(64, 0).addBox(0.0F, 0.0F, -0.6F, 1.5F, 5.0F, 1.4F)
				.texOffs(64, 0).addBox(0.3F, 4.0F, -1.0F, 1.5F, 1.5F, 1.0F), PartPose.offsetAndRotation(2.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("ribbon_left", CubeListBuilder.create().texOffs(128, 64).addBox(-0.6F, 0.0F, -0.3F, 1.1F, 6.0F, 0.6F), PartPose.offsetAndRotation(1.0F, 2.0F, 1.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(64, 0).addBox(-1.5F, 0.0F, -0.6F, 1.5F, 5.0F, 1.4F)
				.texOffs(64, 0).addBox(-1.8F, 4.0F, -1.0F, 1.5F, 1.5F, 1.0F), PartPose.offsetAndRotation(-2.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("ribbon_right", CubeListBuilder.create().texOffs(128, 64).addBox(-0.5F, 0.0F, -0.3F, 1.1F, 6.0F, 0.6F), PartPose.offsetAndRotation(-1.0F, 2.0F, 1.0F, 0.0F, 0.0F, 0.0F));

		return LayerDefinition.create(mesh, 192, 128);
	}

	private FaunaDeath9Geometry() {
	}
}
