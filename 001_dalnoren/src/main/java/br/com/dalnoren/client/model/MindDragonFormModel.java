/*
 * Builds and poses a winged, horned biped as one baked mesh on a 128 by 128 texture. The
 * constructor bakes the tree from create() and caches the parts that setupAnim moves. Each frame,
 * setupAnim lays down a base pose from the walk cycle or a flying stance. The public phase field
 * then overrides single parts, so the caller must set phase before the animation runs. Values it
 * does not recognise leave the base pose.
 */
package br.com.dalnoren.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class MindDragonFormModel extends EntityModel<LivingEntityRenderState> {
	/**
	 * The head, arms, wings and tail hang under body, so they follow its tilt and offset. The legs
	 * hang under the root and do not.
	 */
	private final ModelPart body, head, jaw, left, right, legL, legR, wingL, wingR, tail;
	public String phase = "walk";
	public MindDragonFormModel() {
		super(create());
		body = root().getChild("body");
		head = body.getChild("head");
		jaw = head.getChild("jaw");
		left = body.getChild("armL");
		right = body.getChild("armR");
		legL = root().getChild("legL");
		legR = root().getChild("legR");
		wingL = body.getChild("wingL");
		wingR = body.getChild("wingR");
		tail = body.getChild("tail");
	}
	public static ModelPart create() {
		MeshDefinition map = new MeshDefinition();
		PartDefinition r = map.getRoot();
		PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-10, -25, -6, 20, 26, 12)
				.texOffs(0, 38).addBox(-7, 0, -5, 14, 9, 10),
			PartPose.offset(0, -12, 0));
		PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(64, 0).addBox(-6, -12, -7, 12, 12, 12)
				.texOffs(64, 24).addBox(-4, -5, -12, 8, 5, 5)
				.texOffs(112, 0).addBox(-6, -6, -7.2F, 3, 2, 1)
				.addBox(3, -6, -7.2F, 3, 2, 1),
			PartPose.offset(0, -25, 0));
		head.addOrReplaceChild("jaw", CubeListBuilder.create()
			.texOffs(64, 40).addBox(-4, 0, -12, 8, 2, 10), PartPose.offset(0, 0, 0));
		// Runs once each for side -1 and 1. The sign mirrors x offsets and roll angles, and -1
		// maps to the L-named parts, so armL sits at x -12 and armR at x 12.
		for (int side : new int[] {-1, 1}) {
			head.addOrReplaceChild("horn" + side, CubeListBuilder.create()
				.texOffs(112, 12).addBox(-1, -10, -1, 2, 10, 3),
				PartPose.offsetAndRotation(side * 5, -10, 2, -0.4F, 0, side * 0.25F));
			PartDefinition arm = body.addOrReplaceChild(side < 0 ? "armL" : "armR", CubeListBuilder.create()
					.texOffs(0, 60).addBox(-3, 0, -3, 6, 18, 7),
				PartPose.offsetAndRotation(side * 12, -22, 0, 0, 0, -side * 0.13F));
			for (int i = 0; i < 3; i++)
				arm.addOrReplaceChild("claw" + i, CubeListBuilder.create()
					.texOffs(112, 12).addBox(-0.6F, 0, -1, 1.2F, 6, 2),
					PartPose.offset(-2 + i * 2, 17, -2));
			PartDefinition leg = r.addOrReplaceChild(side < 0 ? "legL" : "legR", CubeListBuilder.create()
					.texOffs(28, 60).addBox(-4, 0, -4, 8, 17, 8)
					.texOffs(60, 60).addBox(-4, 15, -8, 8, 5, 13),
				PartPose.offset(side * 6, -4, 1));
			for (int i = 0; i < 3; i++)
				leg.addOrReplaceChild("toe" + i, CubeListBuilder.create()
					.texOffs(112, 12).addBox(-0.7F, 0, -5, 1.4F, 2, 5),
					PartPose.offset(-3 + i * 3, 18, -7));
			// Each wing box starts at its hinge and extends outward. For side -1 it spans x -27 to
			// 0, and for side 1 it spans x 0 to 27. The ribs below sit at side times 7, 14 and 21.
			PartDefinition wing = body.addOrReplaceChild(side < 0 ? "wingL" : "wingR", CubeListBuilder.create()
					.texOffs(0, 84).addBox(side < 0 ? -27 : 0, -1, 0, 27, 2, 3),
				PartPose.offsetAndRotation(side * 8, -22, 5, 0, -side * 0.25F, side * 0.2F));
			wing.addOrReplaceChild("membrane", CubeListBuilder.create()
				.texOffs(0, 88).addBox(side < 0 ? -28 : 0, 1, 1, 28, 23, 0.5F), PartPose.ZERO);
			for (int i = 1; i < 4; i++)
				wing.addOrReplaceChild("rib" + i, CubeListBuilder.create()
					.texOffs(112, 12).addBox(-0.5F, 0, 0, 1, 23, 1),
					PartPose.offsetAndRotation(side * i * 7, 1, 1, 0, 0, side * 0.12F));
		}
		body.addOrReplaceChild("tail", CubeListBuilder.create()
			.texOffs(64, 32).addBox(-2, 0, 0, 4, 4, 23),
			PartPose.offsetAndRotation(0, 3, 5, 0.3F, 0, 0));
		// Four plates run down the chest front at y -20, -14, -8 and -2. Each is turned about 45
		// degrees on z, and setupAnim rocks them around that angle.
		for (int i = 0; i < 4; i++)
			body.addOrReplaceChild("sigil" + i, CubeListBuilder.create()
				.texOffs(112, 0).addBox(-1.5F, -1.5F, -0.8F, 3, 3, 1.6F),
				PartPose.offsetAndRotation(0, -20 + i * 6, -6.5F, 0, 0, 0.785F));
		return LayerDefinition.create(map, 128, 128).bakeRoot();
	}
	@Override public void setupAnim(LivingEntityRenderState p) {
		// The superclass call restores every part to its baked pose. Because of that, the += on
		// body.y below starts from rest each frame instead of drifting.
		super.setupAnim(p);
		float t = p.ageInTicks;
		boolean flying = phase.equals("fly") || phase.equals("glide");
		head.yRot = (float) Math.toRadians(p.yRot) * 0.6F;
		head.xRot = (float) Math.toRadians(p.xRot) * 0.5F;
		// With zero walk speed w is 0 and the limbs hang straight. The legs swing opposite each
		// other, and each arm moves against the leg on its side at half the angle.
		float w = (float) Math.sin(p.walkAnimationPos * 0.5) * p.walkAnimationSpeed;
		legL.xRot = flying ? 0.4F : w;
		legR.xRot = flying ? 0.4F : -w;
		left.xRot = flying ? -0.4F : -w * 0.5F;
		right.xRot = flying ? -0.4F : w * 0.5F;
		// On the ground the left wing folds to -0.95, gliding holds it at -0.1, and flying flaps
		// it between about -0.48 and 0.28. The right wing mirrors whatever this gives.
		wingL.zRot = -0.1F + (flying ? phase.equals("glide") ? 0 : (float) Math.sin(t * 0.32) * 0.38F : -0.85F);
		wingR.zRot = -wingL.zRot;
		tail.yRot = (float) Math.sin(t * 0.06) * 0.15F;
		for (int i = 0; i < 4; i++) {
			ModelPart s = body.getChild("sigil" + i);
			s.zRot = 0.785F + (float) Math.sin(t * 0.035 + i) * 0.25F;
			s.yRot = (float) Math.sin(t * 0.02 + i) * 0.2F;
		}
		body.xRot = flying ? 0.25F : 0;
		// These phase blocks run after the base pose, so they replace or add to it. Transform and
		// revert come last and replace the wing angle set above.
		if (phase.equals("breath") || phase.equals("roar")) {
			jaw.xRot = 0.65F;
			head.xRot -= 0.15F;
		}
		if (phase.equals("land")) {
			legL.xRot = 0.5F;
			legR.xRot = 0.5F;
			body.y += 3;
		}
		if (phase.equals("claw"))
			right.xRot = -1.4F + (float) Math.sin(t * 0.7) * 0.8F;
		if (phase.equals("transform") || phase.equals("revert")) {
			wingL.zRot = (float) Math.sin(t * 0.15) * 0.3F;
			wingR.zRot = -wingL.zRot;
		}
	}
}
