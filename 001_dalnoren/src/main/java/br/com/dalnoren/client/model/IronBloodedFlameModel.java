/*
 * Builds five identical flame masses, each a body with three angled tongues, and each frame moves,
 * turns and scales them to match the flame formation IronBloodedAnimation gives for the render
 * age. The formation list is read by index 0 to 4, so it must hold at least five entries.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.presentation.IronBloodedAnimation;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** Procedural flame model: five displaced masses, each with three tongues. */
public final class IronBloodedFlameModel extends EntityModel<AvatarRenderState> {
    /**
     * The constructor fills these from root children flame0 to flame4.
     */
    private final ModelPart[] masses = new ModelPart[5];

    public IronBloodedFlameModel() { super(create()); for (int i = 0; i < 5; i++) masses[i] = root().getChild("flame" + i); }

    public static ModelPart create() {
        MeshDefinition mesh = new MeshDefinition(); PartDefinition root = mesh.getRoot();
        for (int i = 0; i < 5; i++) {
            // Each mass is built at PartPose.ZERO because setupAnim sets its position every frame.
            PartDefinition m = root.addOrReplaceChild("flame" + i,
                    CubeListBuilder.create().texOffs(0, 0).addBox(-3, -4, -3, 6, 8, 6)
                            .texOffs(0, 14).addBox(-2.4f, -7, -2, 4, 5, 4), PartPose.ZERO);
            // As children, the tongues follow their mass's position, rotation and scale.
            m.addOrReplaceChild("tongueA", CubeListBuilder.create().texOffs(0,0)
                    .addBox(-1, -7, -1, 2, 7, 2), PartPose.offsetAndRotation(-2, -2, 0, 0, 0, -.28f));
            m.addOrReplaceChild("tongueB", CubeListBuilder.create().texOffs(0,0)
                    .addBox(-1, -6, -1, 2, 6, 2), PartPose.offsetAndRotation(2, -2, 0, .2f, 0, .34f));
            m.addOrReplaceChild("tongueC", CubeListBuilder.create().texOffs(0,0)
                    .addBox(-1, -5, -1, 2, 5, 2), PartPose.offsetAndRotation(0, -3, 2, -.32f, 0, 0));
        }
        return LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    @Override public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state); List<IronBloodedAnimation.Flame> frames = IronBloodedAnimation.formation(state.ageInTicks,1);
        // Formation coordinates are multiplied by 16, with y negated. Height gets an extra flicker
        // factor between 0.95 and 1.21, phase-shifted by i so the masses do not pulse together.
        for (int i = 0; i < 5; i++) { var f=frames.get(i); ModelPart m=masses[i]; m.setPos(f.x()*16,-f.y()*16,f.z()*16); m.yRot=f.yaw(); m.zRot=f.tilt(); m.xScale=f.scale(); m.yScale=f.scale()*(1.08f+.13f*(float)Math.sin(state.ageInTicks*.12+i)); m.zScale=f.scale(); }
    }
}
