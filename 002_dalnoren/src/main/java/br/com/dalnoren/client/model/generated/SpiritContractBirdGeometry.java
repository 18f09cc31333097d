package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class SpiritContractBirdGeometry {
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition meshRoot = mesh.getRoot();
		PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The body pivot sits at absolute y 17 (24 - 7).
		PartDefinition bone_body = bone_root.addOrReplaceChild("body",
				CubeListBuilder.create()
						.texOffs(64, 64).addBox(-2.6F, -4.0F, -2.0F, 5.2F, 7.0F, 5.0F)
						.texOffs(64, 64).addBox(-2.8F, -4.0F, 0.0F, 5.6F, 3.0F, 5.0F),
				PartPose.offsetAndRotation(0.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The two 0.22-wide boxes span x -2.12 to -1.9 and 1.9 to 2.12, straddling the head's
		// sides at ±2 so they show on both faces. The beak box runs z -6 to -2, poking out ahead
		// of the head's front at z -3.
		PartDefinition bone_head = bone_body.addOrReplaceChild("head",
				CubeListBuilder.create()
						.texOffs(64, 64).addBox(-2.0F, -4.0F, -3.0F, 4.0F, 5.0F, 4.0F)
						.texOffs(128, 0).addBox(-1.0F, -1.0F, -6.0F, 2.0F, 2.0F, 4.0F)
						.texOffs(128, 64).addBox(-2.12F, -2.0F, -2.0F, 0.22F, 1.0F, 2.0F)
						.texOffs(128, 64).addBox(1.9F, -2.0F, -2.0F, 0.22F, 1.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, -4.0F, -1.0F, 0.0F, 0.0F, 0.0F));

		// The crest boxes step back 1.3 in z while their heights shrink from 5 to 4.1 to 3.2,
		// giving a tapering ridge.
		bone_head.addOrReplaceChild("crest",
				CubeListBuilder.create()
						.texOffs(128, 0).addBox(-0.45F, -5.0F, 0.0F, 0.9F, 5.0F, 1.2F)
						.texOffs(128, 0).addBox(-0.45F, -4.5F, 1.3F, 0.9F, 4.1F, 1.2F)
						.texOffs(128, 0).addBox(-0.45F, -4.0F, 2.6F, 0.9F, 3.2F, 1.2F),
				PartPose.offsetAndRotation(0.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The middle halo box rises one unit above the outer two (y -4 against -3), peaking the
		// arc at the centre.
		bone_head.addOrReplaceChild("halo",
				CubeListBuilder.create()
						.texOffs(128, 0).addBox(-3.5F, -3.0F, -0.7F, 1.0F, 2.0F, 1.4F)
						.texOffs(128, 0).addBox(-0.7F, -4.0F, -0.7F, 1.0F, 2.0F, 1.4F)
						.texOffs(128, 0).addBox(2.1F, -3.0F, -0.7F, 1.0F, 2.0F, 1.4F),
				PartPose.offsetAndRotation(0.0F, -4.0F, 1.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("focus",
				CubeListBuilder.create().texOffs(128, 0).addBox(-1.2F, -1.0F, -0.4F, 2.4F, 3.0F, 0.6F),
				PartPose.offsetAndRotation(0.0F, -1.0F, -2.0F, 0.0F, 0.0F, 0.0F));

		// The wing rolls about z by roughly 42 degrees (0.733 rad), with the sign flipped on the
		// right so both wings tilt by the same angle.
		PartDefinition bone_wing_left = bone_body.addOrReplaceChild("wing_left",
				CubeListBuilder.create().texOffs(64, 64).addBox(0.0F, -0.5F, -1.0F, 7.0F, 1.0F, 4.0F),
				PartPose.offsetAndRotation(2.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.7330383F));

		// The tip pivot at x 6 lies inside the wing's 0-to-7 box, so the segments overlap by one
		// unit and no seam opens when the tip yaws about 12 degrees. The three small boxes step
		// outward and back as feathers.
		bone_wing_left.addOrReplaceChild("wing_left_tip",
				CubeListBuilder.create()
						.texOffs(64, 64).addBox(0.0F, -0.3F, -1.0F, 8.0F, 0.6F, 5.0F)
						.texOffs(64, 0).addBox(4.0F, -0.4F, 2.0F, 2.0F, 0.8F, 4.0F)
						.texOffs(64, 0).addBox(5.0F, -0.4F, 2.7F, 2.0F, 0.8F, 3.8F)
						.texOffs(64, 0).addBox(6.0F, -0.4F, 3.4F, 2.0F, 0.8F, 3.6F),
				PartPose.offsetAndRotation(6.0F, 0.0F, 1.0F, 0.0F, 0.20943952F, 0.0F));

		// Feet pivot at body y 2, absolute 19; the leg spans y 0 to 4 and the toe box 4 to 5, so
		// the toe bottom meets the ground line at 24.
		bone_body.addOrReplaceChild("foot_left",
				CubeListBuilder.create()
						.texOffs(128, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F)
						.texOffs(128, 0).addBox(-0.7F, 4.0F, -3.0F, 1.9F, 1.0F, 4.0F),
				PartPose.offsetAndRotation(1.3F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The two tail boxes yaw ±12 degrees from pivots 0.7 either side of centre, splaying apart
		// behind the body.
		bone_body.addOrReplaceChild("tail_left",
				CubeListBuilder.create().texOffs(64, 64).addBox(-0.5F, 0.0F, 0.0F, 1.2F, 1.0F, 9.0F),
				PartPose.offsetAndRotation(0.7F, 0.0F, 3.0F, 0.0F, 0.20943952F, 0.0F));

		// From here on, parts mirror the left side with negated x and flipped rotation signs.
		PartDefinition bone_wing_right = bone_body.addOrReplaceChild("wing_right",
				CubeListBuilder.create().texOffs(64, 64).addBox(-7.0F, -0.5F, -1.0F, 7.0F, 1.0F, 4.0F),
				PartPose.offsetAndRotation(-2.0F, -3.0F, 0.0F, 0.0F, 0.0F, -0.7330383F));

		bone_wing_right.addOrReplaceChild("wing_right_tip",
				CubeListBuilder.create()
						.texOffs(64, 64).addBox(-8.0F, -0.3F, -1.0F, 8.0F, 0.6F, 5.0F)
						.texOffs(64, 0).addBox(-6.0F, -0.4F, 2.0F, 2.0F, 0.8F, 4.0F)
						.texOffs(64, 0).addBox(-7.0F, -0.4F, 2.7F, 2.0F, 0.8F, 3.8F)
						.texOffs(64, 0).addBox(-8.0F, -0.4F, 3.4F, 2.0F, 0.8F, 3.6F),
				PartPose.offsetAndRotation(-6.0F, 0.0F, 1.0F, 0.0F, -0.20943952F, 0.0F));

		bone_body.addOrReplaceChild("foot_right",
				CubeListBuilder.create()
						.texOffs(128, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F)
						.texOffs(128, 0).addBox(-1.2F, 4.0F, -3.0F, 1.9F, 1.0F, 4.0F),
				PartPose.offsetAndRotation(-1.3F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		bone_body.addOrReplaceChild("tail_right",
				CubeListBuilder.create().texOffs(64, 64).addBox(-0.7F, 0.0F, 0.0F, 1.2F, 1.0F, 9.0F),
				PartPose.offsetAndRotation(-0.7F, 0.0F, 3.0F, 0.0F, -0.20943952F, 0.0F));

		return LayerDefinition.create(mesh, 192, 128);
	}

	private SpiritContractBirdGeometry() {
	}
}
