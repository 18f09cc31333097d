/*
 * Draws a dream body as a humanoid. It wears its owner's skin when the client's player list knows
 * that owner, and otherwise a fallback named skin on the wide model. Each frame,
 * extractRenderState copies the texture and slim flag into State, getTextureLocation reads the
 * texture back, and submit swaps the shared model field to the matching prebuilt HumanModel before
 * delegating. Held items and two equipment layers draw on top.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.HumanModel;
import br.com.dalnoren.client.model.HumanRenderState;
import br.com.dalnoren.revamp.DreamBody;
import br.com.dalnoren.revamp.DreamRealm;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class DreamBodyRenderer extends MobRenderer<DreamBody, DreamBodyRenderer.State, HumanModel<DreamBodyRenderer.State>> {
    public static final class State extends HumanRenderState {
        Identifier texture;
    }

    /**
     * This is the same instance passed to the superclass. It is kept so submit can switch back to
     * it after a slim body was drawn.
     */
    private final HumanModel<State> wide;
    private final HumanModel<State> slim = new HumanModel<>(true);

    public DreamBodyRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanModel<>(false), 0.5F);
        wide = (HumanModel<State>) model;
        addLayer(new ItemInHandLayer<>(this));
        addLayer(new HumanEquipmentLayer<>(this, context, false));
        addLayer(new HumanEquipmentLayer<>(this, context, true));
    }

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DreamRealm.BODY.get(), DreamBodyRenderer::new);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DreamBody body, State state, float partial) {
        super.extractRenderState(body, state, partial);
        HumanoidMobRenderer.extractHumanoidRenderState(body, state, partial, itemModelResolver);
        // Defaults are written before the lookup, so a body without a known owner never keeps skin
        // values left in this State by an earlier extraction.
        state.slim = false;
        state.texture = HumanSkins.named("scholar", false);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // A null connection and an owner missing from the player list both leave the fallback skin
        // in place.
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(body.owner());
        if (info != null) {
            PlayerSkin skin = info.getSkin();
            state.texture = skin.body().texturePath();
            state.slim = skin.model() == PlayerModelType.SLIM;
        }
        // Pitch is fixed at 28 and walk speed is zeroed, so the body keeps one pose whatever the
        // entity's rotation or movement.
        state.xRot = 28.0F;
        state.walkAnimationSpeed = 0.0F;
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return state.texture;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The renderer has a single model field, so it is set on every submit. This lets bodies
        // with different skin models alternate within one frame.
        model = state.slim ? slim : wide;
        super.submit(state, poseStack, collector, camera);
    }
}
