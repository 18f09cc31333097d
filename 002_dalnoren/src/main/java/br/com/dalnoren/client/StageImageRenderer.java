/*
 * Copies a StageImage entity's pose, walk motion, crouch and skin choice into a render state each
 * frame. It then submits a wide- or slim-armed human model with that texture as a translucent
 * entity. extractRenderState picks the texture, and submit draws only when one was found.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.HumanModel;
import br.com.dalnoren.client.model.HumanRenderState;
import br.com.dalnoren.revamp.StageImage;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Renders a stage image with a human model and either a bundled or the source player's skin. */
public final class StageImageRenderer extends EntityRenderer<StageImage, StageImageRenderer.State> {
    public static final class State extends HumanRenderState {
        /**
         * Holds the texture chosen during extraction and the alpha byte applied to the model
         * colour in submit.
         */
        Identifier texture;
        int alpha;
    }

    private final HumanModel<State> wide = new HumanModel<>(false);
    private final HumanModel<State> slim = new HumanModel<>(true);

    public StageImageRenderer(EntityRendererProvider.Context c) {
        super(c);
    }

    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(StageImage.TYPE.get(), StageImageRenderer::new);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StageImage e, State s, float partial) {
        super.extractRenderState(e, s, partial);
        s.bodyRot = e.getYRot();
        // Head yaw relative to the body is zero, so the head faces where the body does.
        s.yRot = 0;
        s.xRot = e.getXRot();
        // Walk phase follows tick count plus the partial tick so the limb swing stays smooth
        // between ticks, while stride sets the swing speed.
        s.walkAnimationPos = (e.tickCount + partial) * 0.8f;
        s.walkAnimationSpeed = e.stride();
        s.scale = 1;
        s.ageScale = 1;
        s.isCrouching = e.crouch();
        s.slim = e.slim();
        // A negative index is clamped to 0 here, so a bundled skin stays as the fallback when the
        // source player is not loaded.
        s.texture = HumanSkins.skin(Math.max(0, e.skin()), s.slim);
        // A negative skin index uses the source player's own skin while that player is loaded on the client.
        var level = Minecraft.getInstance().level;
        if (e.skin() < 0 && level != null) {
            if (level.getPlayerByUUID(e.source()) instanceof AbstractClientPlayer player) {
                s.texture = player.getSkin().body().texturePath();
                s.slim = player.getSkin().model() == PlayerModelType.SLIM;
            }
        }
        // Within 2 blocks of the camera (squared distance under 4), the figure is drawn fainter,
        // with alpha 120 instead of 245.
        s.alpha = s.distanceToCameraSq < 4 ? 120 : 245;
        s.nameTag = null;
    }

    @Override
    public void submit(State s, PoseStack p, SubmitNodeCollector c, CameraRenderState camera) {
        if (s.texture == null) return;
        var m = s.slim ? slim : wide;
        p.pushPose();
        try {
            p.rotateDegrees(Axis.YP, 180.0f - s.bodyRot);
            // Flips x and y to match the model's y-down space, and the translate then lifts the
            // model so its feet sit at the entity position.
            p.scale(-1, -1, 1);
            p.translate(0.0, -1.501, 0.0);
            // The alpha byte goes into the top of an ARGB tint with white colour channels; 120
            // gives 0x78FFFFFF.
            c.submitModel(m, s, p, RenderTypes.entityTranslucent(s.texture), s.lightCoords,
                    OverlayTexture.NO_OVERLAY, (s.alpha << 24) | 0xFFFFFF,
                    null, 0);
        } finally {
            // Popping in finally keeps the shared pose stack balanced even if submitting the model
            // throws.
            p.popPose();
        }
    }
}
