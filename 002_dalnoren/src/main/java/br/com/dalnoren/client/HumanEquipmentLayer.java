/*
 * Renders armour on human models using either the slim or the wide player armour meshes, chosen at
 * construction. Each render state is then compared against that choice and the outfit flag before
 * the inherited armour rendering runs.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.HumanModel;
import br.com.dalnoren.client.model.HumanRenderState;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

/**
 * Normal player armor, skipped while a Path-specific outfit is worn.
 */
public final class HumanEquipmentLayer<S extends HumanRenderState,
        M extends HumanoidModel<S>> extends HumanoidArmorLayer<S, M, HumanModel.Armor<S>> {
    private final boolean slim;

    public HumanEquipmentLayer(RenderLayerParent<S, M> parent,
            EntityRendererProvider.Context context, boolean slim) {
        // The slim flag picks which baked player armour layers HumanModel.Armor wraps. The same
        // flag is kept so it can be compared against each render state's slim field.
        super(parent, ArmorModelSet.bake(slim
                ? ModelLayers.PLAYER_SLIM_ARMOR : ModelLayers.PLAYER_ARMOR,
                context.getModelSet(), HumanModel.Armor::new), context.getEquipmentRenderer());
        this.slim = slim;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            S state, float yRot, float xRot) {
        if (state.slim != slim || state.pathOutfit) {
            // Only the layer matching the arm variant draws, and never over a Path outfit.
            return;
        }
        super.submit(pose, collector, light, state, yRot, xRot);
    }
}
