/*
 * Draws villager-based NPCs as humans, with a pathway and a numeric role fixed per renderer
 * instance. The constructor builds a wide and a slim model and stacks the held-item, equipment,
 * insignia and outfit layers. extractRenderState copies per-entity data into the state: outfit,
 * arm type, skin variant and arm poses. submit then swaps in the model that matches the state's
 * arm type before the base renderer draws. The role sets the texture (2 and 3 use fixed named
 * skins) and enlarges the culling box for role 1.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.HumanModel;
import br.com.dalnoren.client.model.HumanRenderState;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.npc.HumanNpcPresentation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

/** Renders villager-based NPCs with a human model, switching between wide and slim arms. */
public class ServiceHumanRenderer<T extends Villager> extends MobRenderer<T, HumanRenderState, HumanModel<HumanRenderState>> {
    /**
     * wide is the model given to the superclass; slim is swapped into the inherited model field on
     * each submit.
     */
    private final HumanModel<HumanRenderState> wide, slim; private final String pathway; private final int role;
    public ServiceHumanRenderer(EntityRendererProvider.Context context, String pathway, int role) {
        // At this point the inherited model is the wide HumanModel passed to super, so wide and
        // the default model are the same instance.
        super(context, new HumanModel<>(false), 0.5f); this.wide = model; this.slim = new HumanModel<>(true); this.pathway = pathway; this.role = role;
        addLayer(new ItemInHandLayer<>(this));
        // Two equipment layers are added, differing only in their boolean flag.
        addLayer(new HumanEquipmentLayer<>(this, context, false)); addLayer(new HumanEquipmentLayer<>(this, context, true));
        addLayer(new HumanInsigniaLayer<>(this)); addLayer(new BeyonderOutfitLayer<>(this));
    }
    @Override public HumanRenderState createRenderState() { return new HumanRenderState(); }
    @Override protected AABB getBoundingBoxForCulling(T npc, float partial) {
        // For role 1 the box grows by 0.5 on x and z and by 0.65 on y on each side, so these NPCs
        // are culled later than the others.
        AABB box = super.getBoundingBoxForCulling(npc, partial); return role == 1 ? box.inflate(.5, .65, .5) : box;
    }
    @Override public void extractRenderState(T npc, HumanRenderState state, float partial) {
        // Humanoid pose data and the gesture are filled in after the base mob state.
        super.extractRenderState(npc, state, partial); HumanoidMobRenderer.extractHumanoidRenderState(npc, state, partial, itemModelResolver); state.extractGesture(npc, partial);
        state.pathway = pathway; state.role = role;
        // Only contact NPCs get a pathway outfit, from their visual sequence. For every other NPC
        // the flag is cleared explicitly.
        if (npc instanceof ExpansionOrganizations.ContactNpc contact) BeyonderOutfitLayer.extract(npc, state, pathway, contact.visualSequence());
        else state.pathOutfit = false;
        // Brokers carry their own arm type and skin variant. Other NPCs derive both from their
        // UUID.
        state.slim = npc instanceof BrokerEntity broker ? broker.slim() : HumanNpcPresentation.slim(npc.getUUID());
        state.skinVariant = npc instanceof BrokerEntity broker ? broker.skinVariant() : HumanNpcPresentation.variant(npc.getUUID());
        // Each arm pose is EMPTY or ITEM, depending only on whether that arm holds something.
        state.rightArmPose = npc.getItemHeldByArm(HumanoidArm.RIGHT).isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = npc.getItemHeldByArm(HumanoidArm.LEFT).isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }
    /**
     * Role 2 uses the broker skin and role 3 the scholar skin. Any other role uses the variant
     * skin. All three follow the slim flag.
     */
    @Override public Identifier getTextureLocation(HumanRenderState s) { return role == 2 ? HumanSkins.named("broker", s.slim) : role == 3 ? HumanSkins.named("scholar", s.slim) : HumanSkins.skin(s.skinVariant, s.slim); }
    /**
     * The model field is reassigned before the base submit, so each draw uses the model matching
     * this state's arm type.
     */
    @Override public void submit(HumanRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) { model = state.slim ? slim : wide; super.submit(state, pose, collector, camera); }
}
