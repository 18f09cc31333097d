/*
 * A humanoid model on the wide or slim player mesh. It layers gesture clips over the vanilla pose
 * and hides the outer skin layers while the state wears a pathway outfit. Armor applies the same
 * gestures to armor layers.
 */
package br.com.dalnoren.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class HumanModel<S extends HumanRenderState> extends HumanoidModel<S> {
    private final boolean slim;
    private final Map<String, KeyframeAnimation> gestures;

    public static ModelPart createRoot(boolean slim) {
        return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot();
    }

    public HumanModel(boolean slim) {
        this(createRoot(slim), slim);
    }

    public HumanModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        // Gestures are baked per model because baking takes this model's root.
        this.gestures = HumanGestureClips.bake(root);
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        HumanGestureClips.apply(this, gestures, state);
        // Each overlay layer is a child of its limb. hasChild skips roots without one, such as
        // BeyonderOutfitModel's outfit root.
        var layers = new String[]{"jacket", "right_sleeve", "left_sleeve", "right_pants", "left_pants"};
        for (var name : layers) {
            var parent = name.equals("jacket") ? body :
                    name.equals("right_sleeve") ? rightArm :
                            name.equals("left_sleeve") ? leftArm :
                                    name.equals("right_pants") ? rightLeg : leftLeg;
            if (parent.hasChild(name)) parent.getChild(name).visible = !state.pathOutfit;
        }
    }

    @Override
    public void translateToHand(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) {
        var part = getArm(arm);
        float old = part.x;
        try {
            // On slim arms, the hand point shifts by +0.5 on the right and −0.5 on the left.
            if (slim) part.x += arm == HumanoidArm.RIGHT ? 0.5F : -0.5F;
            super.translateToHand(state, arm, pose);
        } finally {
            // finally restores x even if the base call throws, so the temporary shift never stays
            // on the arm.
            part.x = old;
        }
    }

    /**
     * Armor extends HumanoidModel directly, so it gets gestures but not the layer hiding or the
     * slim hand shift.
     */
    public static final class Armor<S extends HumanRenderState> extends HumanoidModel<S> {
        private final Map<String, KeyframeAnimation> gestures;

        public Armor(ModelPart root) {
            super(root);
            this.gestures = HumanGestureClips.bake(root);
        }

        @Override
        public void setupAnim(S state) {
            super.setupAnim(state);
            HumanGestureClips.apply(this, gestures, state);
        }
    }
}
