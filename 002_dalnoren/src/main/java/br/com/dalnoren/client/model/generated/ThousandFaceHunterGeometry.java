package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class ThousandFaceHunterGeometry {
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition meshRoot = mesh.getRoot();
		PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The body pivot sits at absolute y 17 (24 - 7); the main box spans z -5 to 7 along the
		// body's length.
		PartDefinition bone_body = bone_root.addOrReplaceChild("body",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-3.6F, -3.0F, -5.0F, 7.2F, 6.0F, 12.0F)
						.texOffs(64, 0).addBox(-2.5F, 2.0F, -4.0F, 5.0F, 1.3F, 9.0F),
				PartPose.offsetAndRotation(0.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The head's eight boxes include a snout at z -9 to -5 ahead of the face at -6, eye plates
		// at z -6.2 to -5.9 just proud of that face, thin side strips straddling x ±3, and ears
		// rising from y -6 to -2 above the head top at -3.
		PartDefinition bone_head = bone_body.addOrReplaceChild("head",
				CubeListBuilder.create()
						.texOffs(64, 0).addBox(-3.0F, -3.0F, -6.0F, 6.0F, 5.0F, 6.0F)
						.texOffs(64, 0).addBox(-2.0F, 0.0F, -9.0F, 4.0F, 2.5F, 4.0F)
						.texOffs(128, 64).addBox(-2.5F, -1.4F, -6.2F, 1.7F, 0.9F, 0.3F)
						.texOffs(128, 64).addBox(0.8F, -1.4F, -6.2F, 1.7F, 0.9F, 0.3F)
						.texOffs(64, 64).addBox(2.9F, -0.7F, -4.7F, 0.25F, 0.7F, 2.2F)
						.texOffs(128, 64).addBox(1.5F, -6.0F, -1.0F, 1.5F, 4.0F, 2.0F)
						.texOffs(64, 64).addBox(-3.15F, -0.7F, -4.7F, 0.25F, 0.7F, 2.2F)
						.texOffs(128, 64).addBox(-3.0F, -6.0F, -1.0F, 1.5F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, -2.0F, -4.0F, 0.0F, 0.0F, 0.0F));

		bone_head.addOrReplaceChild("jaw",
				CubeListBuilder.create().texOffs(64, 0).addBox(-1.7F, 0.0F, -6.0F, 3.4F, 1.3F, 6.0F),
				PartPose.offsetAndRotation(0.0F, 2.0F, -2.0F, 0.0F, 0.0F, 0.0F));

		bone_head.addOrReplaceChild("focus",
				CubeListBuilder.create().texOffs(64, 64).addBox(-1.3F, -2.0F, -1.5F, 2.6F, 2.0F, 2.5F),
				PartPose.offsetAndRotation(0.0F, -2.0F, -3.0F, 0.0F, 0.0F, 0.0F));

		// The mask pivot at x 3.4 sits inside the body's half-width of 3.6, so the 0.8-wide panel
		// overlaps the body by 0.2 and sticks out 0.6.
		bone_body.addOrReplaceChild("mask_left",
				CubeListBuilder.create()
						.texOffs(64, 0).addBox(0.0F, -2.0F, -2.5F, 0.8F, 5.0F, 4.0F)
						.texOffs(64, 64).addBox(0.75F, -0.6F, -1.5F, 0.15F, 0.6F, 1.5F),
				PartPose.offsetAndRotation(3.4F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F));

		// Legs pivot at body y 0, absolute 17; the leg spans y 0 to 6 and the paw 5.5 to 7, so the
		// paw bottom reaches 24, the ground line. The front pair sits at z -3 and the hind pair at
		// 5.
		bone_body.addOrReplaceChild("fore_left",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-0.6F, 0.0F, -1.0F, 1.6F, 6.0F, 2.0F)
						.texOffs(64, 0).addBox(-0.8F, 5.5F, -2.5F, 2.3F, 1.5F, 3.9F),
				PartPose.offsetAndRotation(2.8F, 0.0F, -3.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("hind_left",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-0.6F, 0.0F, -1.0F, 1.6F, 6.0F, 2.0F)
						.texOffs(64, 0).addBox(-0.8F, 5.5F, -2.5F, 2.3F, 1.5F, 3.9F),
				PartPose.offsetAndRotation(2.8F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("mask_right",
				CubeListBuilder.create()
						.texOffs(64, 0).addBox(-0.8F, -2.0F, -2.5F, 0.8F, 5.0F, 4.0F)
						.texOffs(64, 64).addBox(-0.9F, -0.6F, -1.5F, 0.15F, 0.6F, 1.5F),
				PartPose.offsetAndRotation(-3.4F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F));

		// Right legs mirror the left: the boxes shift to x -1 to 0.6 and the paws to -1.5 to 0.8,
		// matching the left pivots on negative x.
		bone_body.addOrReplaceChild("fore_right",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-1.0F, 0.0F, -1.0F, 1.6F, 6.0F, 2.0F)
						.texOffs(64, 0).addBox(-1.5F, 5.5F, -2.5F, 2.3F, 1.5F, 3.9F),
				PartPose.offsetAndRotation(-2.8F, 0.0F, -3.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("hind_right",
				CubeListBuilder.create()
						.texOffs(128, 64).addBox(-1.0F, 0.0F, -1.0F, 1.6F, 6.0F, 2.0F)
						.texOffs(64, 0).addBox(-1.5F, 5.5F, -2.5F, 2.3F, 1.5F, 3.9F),
				PartPose.offsetAndRotation(-2.8F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F));

		// The tail pivot at z 6 starts one unit inside the body's rear face at 7, and tail_tip's
		// pivot at 9 sits one unit inside the tail's 10-long box, so both joints overlap.
		PartDefinition bone_tail = bone_body.addOrReplaceChild("tail",
				CubeListBuilder.create().texOffs(128, 64).addBox(-1.1F, -1.0F, 0.0F, 2.2F, 2.0F, 10.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 6.0F, 0.0F, 0.0F, 0.0F));

		bone_tail.addOrReplaceChild("tail_tip",
				CubeListBuilder.create().texOffs(64, 0).addBox(-1.5F, -2.0F, 0.0F, 3.0F, 3.5F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 9.0F, 0.0F, 0.0F, 0.0F));

		return LayerDefinition.create(mesh, 192, 128);
	}

	private ThousandFaceHunterGeometry() {
	}
}
