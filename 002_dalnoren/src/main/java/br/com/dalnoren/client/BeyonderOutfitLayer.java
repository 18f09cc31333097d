package br.com.dalnoren.client;

import br.com.dalnoren.client.model.BeyonderOutfitModel;
import br.com.dalnoren.client.model.HumanRenderState;
import br.com.dalnoren.presentation.BeyonderAppearance;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the Path-specific dress of the pathway and sequence over a human body, one model per
 * material, each tinted with the profile's colour for that material. While it is worn,
 * HumanEquipmentLayer leaves the normal armour out.
 */
public final class BeyonderOutfitLayer<S extends HumanRenderState,
        M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private static final Identifier TEXTURE = Identifier.parse(BeyonderAppearance.TEXTURE);
    /**
     * Built on first use, keyed by profile id, arm width and material.
     */
    private final Map<String, BeyonderOutfitModel<S>> models = new HashMap<>();

    public BeyonderOutfitLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /**
     * The dress is worn only when the catalogue has a costume for this pathway and sequence. Each
     * slot's pieces replace the armour in that slot, so a piece shows only while the entity wears
     * something there; pieces with no slot always show.
     */
    public static void extract(LivingEntity entity, HumanRenderState state, String pathway, int sequence) {
        state.pathway = pathway;
        state.sequence = sequence;
        state.pathOutfit = BeyonderAppearance.supported(pathway, sequence);
        state.outfitHelmet = !entity.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        state.outfitChest = !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        state.outfitLegs = !entity.getItemBySlot(EquipmentSlot.LEGS).isEmpty();
        state.outfitBoots = !entity.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            S state, float yRot, float xRot) {
        if (!state.pathOutfit || state.isInvisible || state.corrupted) return;
        BeyonderAppearance.Profile profile = BeyonderAppearance.profile(state.pathway, state.sequence);
        if (profile == null) return;
        for (String material : BeyonderAppearance.MATERIALS) {
            BeyonderOutfitModel<S> model = models.computeIfAbsent(profile.id() + "/" + state.slim + "/" + material,
                    key -> new BeyonderOutfitModel<>(profile, state.slim, material));
            renderColoredCutoutModel(model, TEXTURE, pose, collector, light, state, profile.color(material), 1);
        }
    }
}
