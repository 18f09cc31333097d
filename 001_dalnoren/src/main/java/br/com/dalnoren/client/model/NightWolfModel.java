/*
 * Builds and poses an eight-legged beast on a 256 by 128 texture, with a head, jaw, ears, eyes,
 * fangs, mane and tail, and legs that carry shins and claws. The constructor caches the moving
 * parts and keeps the legs in index order. setupAnim drives a gait from the render state, then the
 * public phase field overrides parts. Later blocks win where they touch the same part, so phase
 * must be set before the animation runs.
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

public final class NightWolfModel extends EntityModel<LivingEntityRenderState> {
	public String phase = "walk";
	private final ModelPart body, head, jaw, tail;
	private final ModelPart[] legs = new ModelPart[8];
	public NightWolfModel() {
		super(create());
		body = root().getChild("body");
		head = body.getChild("head");
		jaw = head.getChild("jaw");
		tail = body.getChild("tail");
		for (int i = 0; i < 8; i++)
			legs[i] = body.getChild("leg" + i);
	}
	public static ModelPart create() {
		MeshDefinition map = new MeshDefinition();
		PartDefinition r = map.getRoot();
		PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-10, -10, -25, 20, 20, 48)
				.texOffs(0, 72).addBox(-12, -12, -22, 24, 18, 18),
			PartPose.offset(0, -30, 1));
		PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(96, 0).addBox(-8, -9, -14, 16, 16, 16)
				.texOffs(96, 40).addBox(-5, -2, -25, 10, 8, 13),
			PartPose.offset(0, -1, -23));
		head.addOrReplaceChild("jaw", CubeListBuilder.create()
			.texOffs(96, 65).addBox(-5, 0, -24, 10, 3, 20), PartPose.offset(0, 6, 0));
		for (int side : new int[] {-1, 1}) {
			head.addOrReplaceChild("ear" + side, CubeListBuilder.create()
				.texOffs(160, 0).addBox(-2, -11, -2, 4, 12, 5),
				PartPose.offsetAndRotation(side * 6, -8, -3, 0.15F, 0, side * 0.25F));
			for (int i = 0; i < 3; i++)
				head.addOrReplaceChild("eye" + side + "_" + i, CubeListBuilder.create()
					.texOffs(240, 0).addBox(-1, -1, -0.5F, 2, 2, 1),
					PartPose.offset(side * (4.5F + i), -3 - i * 2, -14.1F));
			for (int i = 0; i < 3; i++)
				head.addOrReplaceChild("fang" + side + "_" + i, CubeListBuilder.create()
					.texOffs(224, 16).addBox(-0.6F, 0, -0.6F, 1.2F, 4, 1.2F),
					PartPose.offset(side * 4, 4, -20 + i * 5));
		}
		// Even indices are the -1 side and odd ones the +1 side. Legs 0 to 3 sit at z -17 and 17.
		// Legs 4 to 7, flagged hind, sit at z -8 and 8, wider at x 13, higher, and rolled by side
		// times -0.5.
		for (int i = 0; i < 8; i++) {
			int side = i % 2 == 0 ? -1 : 1;
			boolean hind = i >= 4;
			float z = i < 2 ? -17 : i < 4 ? 17 : i < 6 ? -8 : 8;
			PartDefinition leg = body.addOrReplaceChild("leg" + i, CubeListBuilder.create()
					.texOffs(hind ? 192 : 160, 32).addBox(-3, 0, -3, 6, 15, 7),
				PartPose.offsetAndRotation(side * (hind ? 13 : 9), hind ? -4 : 3, z, 0, 0, side * (hind ? -0.5F : 0)));
			PartDefinition lower = leg.addOrReplaceChild("shin", CubeListBuilder.create()
					.texOffs(hind ? 192 : 160, 60).addBox(-2.5F, 0, -2, 5, 13, 5)
					.texOffs(160, 84).addBox(-4, 10, -8, 8, 4, 12),
				PartPose.offsetAndRotation(0, 13, 2, -0.15F, 0, 0));
			for (int j = 0; j < 3; j++)
				lower.addOrReplaceChild("claw" + j, CubeListBuilder.create()
					.texOffs(224, 16).addBox(-0.6F, 0, -6, 1.2F, 2, 7),
					PartPose.offset(-3 + j * 3, 12, -7));
		}
		body.addOrReplaceChild("tail", CubeListBuilder.create()
			.texOffs(96, 88).addBox(-4, -4, 0, 8, 8, 22),
			PartPose.offsetAndRotation(0, -1, 22, -0.3F, 0, 0));
		for (int i = 0; i < 7; i++)
			body.addOrReplaceChild("mane" + i, CubeListBuilder.create()
				.texOffs(224, 32).addBox(-1.5F, -6, -2, 3, 8, 5),
				PartPose.offsetAndRotation(0, -10, -22 + i * 6, -0.35F, 0, 0));
		return LayerDefinition.create(map, 256, 128).bakeRoot();
	}
	@Override public void setupAnim(LivingEntityRenderState p) {
		// Resets the baked pose first, so the += on body.y, leg.y and zRot applies to rest values
		// each frame.
		super.setupAnim(p);
		float t = p.ageInTicks;
		// Walk speed is tripled and capped at 1, so 0.2 gives 0.6, and anything from about 0.34 up
		// gives the full stride.
		float s = Math.min(1, p.walkAnimationSpeed * 3);
		boolean run = phase.equals("run");
		body.y += (float) Math.sin(p.walkAnimationPos * 0.7) * s * (run ? 2 : 1);
		head.yRot = (float) Math.toRadians(p.yRot) * 0.5F;
		head.xRot = (float) Math.toRadians(p.xRot) * 0.4F;
		tail.yRot = (float) Math.sin(t * 0.08) * 0.15F;
		for (int i = 0; i < 8; i++) {
			ModelPart leg = legs[i];
			// Each leg is offset by 0.75 pi per index, which spreads the eight legs across the
			// cycle. Running raises the frequency from 0.55 to 0.85 and the amplitude from 0.65 to
			// 1.
			leg.xRot = (float) Math.sin(p.walkAnimationPos * (run ? 0.85 : 0.55) + i * Math.PI * 0.75) * s *
				(run ? 1 : 0.65F);
			if (i >= 4) {
				leg.zRot += (float) Math.sin(t * 0.17 + i) * 0.13F;
				leg.y += (float) Math.sin(t * 0.12 + i) * 1.1F;
			}
			// Only a negative leg angle bends the shin. A leg xRot of -0.4 takes the shin from its
			// rest -0.15 to -0.35, while a positive swing leaves it at rest.
			leg.getChild("shin").xRot -= Math.max(0, -leg.xRot) * 0.5F;
		}
		if (phase.equals("howl")) {
			head.xRot = -0.9F;
			jaw.xRot = 0.65F;
			body.xRot = -0.08F;
		}
		if (phase.equals("bite")) {
			head.xRot = 0.2F;
			jaw.xRot = 0.6F * (float) Math.abs(Math.sin(t * 0.6));
			head.z -= 3;
		}
		// claw_left raises leg 0, and any other claw phase raises leg 1. The leg four places later
		// in the array is lifted as well.
		if (phase.startsWith("claw")) {
			int i = phase.equals("claw_left") ? 0 : 1;
			legs[i].xRot = -1.1F;
			legs[i].yRot = (float) Math.sin(t * 0.6) * 1.2F;
			legs[i + 4].xRot = -0.6F;
		}
		if (phase.equals("jump"))
			for (int i = 0; i < 8; i++) {
				legs[i].xRot = i < 4 ? 0.8F : -0.6F;
				body.xRot = -0.12F;
			}
		// The shin angle here is assigned rather than added, so it replaces the gait bend computed
		// above.
		if (phase.equals("crouch") || phase.equals("land")) {
			body.y += 5;
			for (ModelPart l : legs) {
				l.xRot = -0.4F;
				l.getChild("shin").xRot = 0.65F;
			}
		}
		if (phase.equals("hurt")) {
			body.zRot = (float) Math.sin(t * 1.5) * 0.08F;
			head.xRot = -0.25F;
		}
		if (phase.equals("transform") || phase.equals("revert")) {
			for (int i = 4; i < 8; i++)
				legs[i].zRot += (float) Math.sin(t * 0.3 + i) * 0.45F;
			body.xRot = 0.15F;
		}
	}
}
