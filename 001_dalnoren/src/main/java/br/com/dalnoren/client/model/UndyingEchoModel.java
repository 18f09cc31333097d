package br.com.dalnoren.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Spectral echo of a human body: head, torso, arms and legs in humanoid proportions, standing on
 * y=24 like a living entity model, with a mantle of two feather trains at the back. It is drawn
 * translucent over the serpent skin, whose scale and feather regions the boxes sample.
 */
public final class UndyingEchoModel extends EntityModel<LivingEntityRenderState> {
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart[] mantle = new ModelPart[2];

    public UndyingEchoModel() {
        super(create());
        head = root().getChild("head");
        rightArm = root().getChild("right_arm");
        leftArm = root().getChild("left_arm");
        rightLeg = root().getChild("right_leg");
        leftLeg = root().getChild("left_leg");
        for (int i = 0; i < mantle.length; i++) mantle[i] = root().getChild("mantle" + i);
    }

    public static ModelPart create() {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 56).addBox(-4f, 0f, -2f, 8f, 12f, 4f), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 32).addBox(-3f, -2f, -2f, 4f, 12f, 4f), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 32).addBox(-1f, -2f, -2f, 4f, 12f, 4f), PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 56).addBox(-2f, 0f, -2f, 4f, 12f, 4f), PartPose.offset(-1.9f, 12, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 56).addBox(-2f, 0f, -2f, 4f, 12f, 4f), PartPose.offset(1.9f, 12, 0));
        // The feather trains hang from the shoulders, splayed 0.3 rad to each side.
        for (int i = 0; i < 2; i++) {
            int side = i == 0 ? -1 : 1;
            root.addOrReplaceChild("mantle" + i, CubeListBuilder.create().texOffs(64 + i * 16, 56).addBox(-2f, 0f, -0.5f, 4f, 16f, 1f),
                    PartPose.offsetAndRotation(side * 3, 1, 2.5f, 0.15f, 0, side * 0.3f));
        }
        return LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }

    @Override public void setupAnim(LivingEntityRenderState state) {
        // The += changes below rely on the parent call restoring the default pose each frame.
        super.setupAnim(state);
        float t = state.ageInTicks;
        head.yRot = (float) Math.toRadians(state.yRot);
        head.xRot = (float) Math.toRadians(state.xRot);
        // The echo floats: arms drift apart and together, legs hang and sway a little.
        rightArm.zRot += 0.1f + (float) Math.sin(t * 0.09) * 0.08f;
        leftArm.zRot -= 0.1f + (float) Math.sin(t * 0.09) * 0.08f;
        rightArm.xRot += (float) Math.sin(t * 0.067) * 0.1f;
        leftArm.xRot -= (float) Math.sin(t * 0.067) * 0.1f;
        rightLeg.xRot += (float) Math.sin(t * 0.05) * 0.06f;
        leftLeg.xRot -= (float) Math.sin(t * 0.05) * 0.06f;
        for (int i = 0; i < mantle.length; i++) mantle[i].xRot += 0.1f + (float) Math.sin(t * 0.12 + i) * 0.12f;
    }
}
