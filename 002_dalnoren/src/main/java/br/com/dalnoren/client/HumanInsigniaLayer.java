/*
 * Adds a small textured pin to human models. submit chooses the texture from the render state and
 * draws it through PinModel, whose only geometry with faces is one flat quad on the body part.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.HumanRenderState;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Renders the Path sigil, or the Sol emblem for role 2, as a small pin on the body.
 */
public final class HumanInsigniaLayer<S extends HumanRenderState,
        M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private final PinModel<S> pin = new PinModel<>();

    public HumanInsigniaLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            S state, float yRot, float xRot) {
        // Invisible or corrupted bodies get no pin. A blank pathway also gets none, unless role is
        // 2, which has its own texture.
        if (state.isInvisible || state.corrupted || (state.pathway.isBlank()
                && state.role != 2)) {
            return;
        }
        // Role 2 takes precedence over the pathway and shows that item texture even when a pathway
        // is set. Otherwise the sigil path is built from the pathway name.
        var texture = Identifier.fromNamespaceAndPath("lotm",
                state.role == 2 ? "textures/item/soli.png"
                        : "textures/gui/pathways/" + state.pathway + ".png");
        // Colour -1 has every bit set, which is opaque white, so the texture is drawn without a
        // tint.
        renderColoredCutoutModel(pin, texture, pose, collector, light, state, -1, 1);
    }

    public static final class PinModel<S extends HumanRenderState> extends HumanoidModel<S> {
        private static ModelPart createPinRoot() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            // HumanoidModel also animates these parts, so keep valid but invisible submodels.
            root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO)
                    .addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
            // A 3 by 3 box of zero depth that keeps only its north face, so it is a single quad.
            // With the 3 by 3 texture size given below and texOffs 0,0, the whole image maps onto
            // that face.
            root.addOrReplaceChild("body", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-3.5F, 2.0F, -3.75F, 3.0F, 3.0F,
                            0.0F, Set.of(Direction.NORTH)), PartPose.ZERO);
            for (String name : new String[] {"right_arm", "left_arm", "right_leg", "left_leg"}) {
                root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
            }
            return LayerDefinition.create(mesh, 3, 3).bakeRoot();
        }

        public PinModel() {
            super(createPinRoot());
        }
    }
}
