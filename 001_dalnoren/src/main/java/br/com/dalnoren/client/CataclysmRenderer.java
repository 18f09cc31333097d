/*
 * Draws CataclysmEntity using one of six CataclysmModel instances chosen by entity kind.
 * extractRenderState copies kind, forming flag, interpolated age, power and yaw into State each
 * frame. submit then reads only State, turns the pose to that yaw and draws the model with a
 * translucent texture for the kind. While forming, the model is squashed vertically by power.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.CataclysmModel;
import br.com.dalnoren.revamp.CataclysmEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class CataclysmRenderer extends EntityRenderer<CataclysmEntity, CataclysmRenderer.State> {
	public static final class State extends EntityRenderState {
		public int kind;
		public boolean forming;
		public float age;
		public float power;
		public float yaw;
	}

	/**
	 * Indexed by kind; submit skips any kind outside 0..5.
	 */
	private final CataclysmModel[] models = new CataclysmModel[6];

	public CataclysmRenderer(EntityRendererProvider.Context context) {
		super(context);
		for (int i = 0; i < 6; i++)
			models[i] = new CataclysmModel(i);
	}

	public static void register(EntityRenderersEvent.RegisterRenderers e) {
		e.registerEntityRenderer(CataclysmEntity.TYPE.get(), CataclysmRenderer::new);
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	protected AABB getBoundingBoxForCulling(CataclysmEntity e, float partial) {
		return e.getBoundingBoxForCulling();
	}

	@Override
	public void extractRenderState(CataclysmEntity e, State s, float partial) {
		super.extractRenderState(e, s, partial);
		s.kind = e.kind();
		s.forming = e.forming();
		// Adding the partial tick keeps animation smooth between ticks.
		s.age = e.age() + partial;
		s.power = e.power();
		s.yaw = e.getYRot();
		// Cleared so that no name tag is drawn.
		s.nameTag = null;
	}

	@Override
	public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
		if (s.kind < 0 || s.kind >= 6)
			return;
		pose.pushPose();
		try {
			pose.rotateDegrees(Axis.YP, 180F - s.yaw);
			pose.scale(-1F, -1F, 1F);
			// Vertical scale follows power, with a floor of 0.01. Kind 0 is also shifted by -25 ×
			// (1 - power); for example, power 0.2 gives -20.
			if (s.forming) {
				if (s.kind == 0)
					pose.translate(0, -25F * (1F - s.power), 0);
				pose.scale(1F, Math.max(0.01F, s.power), 1F);
			}
			// Texture names use the same kind order as the models array.
			Identifier texture = Identifier.fromNamespaceAndPath("lotm",
					"textures/entity/cataclysm/" + new String[] { "wind", "water", "fault", "rain", "rock", "pressure" }[s.kind]
							+ ".png");
			out.submitModel(models[s.kind], s, pose, RenderTypes.entityTranslucent(texture), s.lightCoords,
					OverlayTexture.NO_OVERLAY,
					-1, null, 0);
		} finally {
			pose.popPose();
		}
	}
}
