/*
 * Client-side display of the iron-blooded form. Sync states arrive through receive and are cached
 * per player UUID for 40 ticks, and they also drive IronBloodedKnight's client form and throw
 * flags. A render-state modifier copies a cached state onto player render states. SteelLayer then
 * draws the steel shell, cracks and armament cage, and the living-render hook draws flames and
 * shrinks or hides the body. local() exposes the local player's state to the first-person hand,
 * arm texture, flight and HUD code. Whenever the client level changes, the cache and the knight
 * client state are reset.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.IronBloodedFlameModel;
import br.com.dalnoren.revamp.IronBloodedFragment;
import br.com.dalnoren.revamp.IronBloodedKnight;
import br.com.dalnoren.revamp.IronBloodedProjectile;
import br.com.dalnoren.revamp.IronBloodedSync;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class IronBloodedClient {
	/**
	 * A received state and the game time at which it stops being shown.
	 */
	private record Visible(IronBloodedSync.State state, long until) {}
	/**
	 * Keyed by player UUID and capped at 512 entries. It is only read or written from the client
	 * handlers below.
	 */
	private static final Map<UUID, Visible> VISIBLE = new HashMap<>();
	/**
	 * Carries the cached state from the modifier to the flame hook and SteelLayer through each
	 * render state; it is null for entities that should not show the form.
	 */
	private static final ContextKey<IronBloodedSync.State> FORM = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "ironblood_form"));
	private static final ContextKey<HumanoidArm> HAND = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "ironblood_hand"));
	private static final Identifier CRACKS = Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/ironblood_cracks.png");
	private static final Identifier FLAME = Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/ironblood_flame.png");
	/**
	 * world holds the level the cache belongs to, so entries from a previous world or server are
	 * never shown.
	 */
	private static IronBloodedFlameModel flames; private static Object world;

	/**
	 * Mod-bus events register renderers, layers and render-state modifiers; the game-bus events
	 * handle ticking, flight, body flames, first-person hands and the HUD.
	 */
	public static void register(IEventBus bus) {
		IronBloodedSync.receiver(IronBloodedClient::receive);
		bus.addListener(IronBloodedClient::layers); bus.addListener(IronBloodedClient::modifiers); bus.addListener(IronBloodedClient::entities);
		NeoForge.EVENT_BUS.addListener(IronBloodedClient::tick); NeoForge.EVENT_BUS.addListener(IronBloodedClient::predictFlight);
		NeoForge.EVENT_BUS.addListener(IronBloodedClient::render); NeoForge.EVENT_BUS.addListener(IronBloodedClient::hands); NeoForge.EVENT_BUS.addListener(IronBloodedClient::hud);
		if (Boolean.getBoolean("lotm.ironblood.audit")) IronBloodedClientAudit.register();
	}
	private static void receive(IronBloodedSync.State data) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		// A new level invalidates everything cached, so the cache is cleared before the new state
		// is stored.
		if (world != level) { VISIBLE.clear(); IronBloodedKnight.resetClient(); world = level; }
		// A state with no steel, no flame and no armament means the form ended, so it is removed
		// at once instead of waiting for expiry.
		if (data.steel() == 0 && data.flame() == 0 && !data.armed()) { VISIBLE.remove(data.uuid()); form(data, false); return; }
		// When the cache is full, states for players not already cached are ignored; players
		// already cached still get updates.
		if (VISIBLE.size() >= 512 && !VISIBLE.containsKey(data.uuid())) return;
		// Each update extends visibility by 40 ticks, so a player whose updates stop reverts on
		// its own.
		VISIBLE.put(data.uuid(), new Visible(data, level.getGameTime() + 40L));
		form(data, data.fragmented());
	}
	private static void form(IronBloodedSync.State data, boolean enabled) {
		Minecraft mc = Minecraft.getInstance();
		IronBloodedKnight.clientThrow(data.uuid(), data.armed() && data.mode() == 2);
		boolean changed = IronBloodedKnight.clientForm(data.uuid(), enabled);
		// Dimensions are refreshed only if the entity id still belongs to the same UUID, and
		// either the form flag changed or the enabled form's width is more than 0.02 away from
		// 0.32.
		if (mc.level != null && mc.level.getEntity(data.entity()) instanceof LivingEntity entity && entity.getUUID().equals(data.uuid()) && (changed || enabled && Math.abs(entity.getBbWidth() - 0.32F) > 0.02F)) entity.refreshDimensions();
	}
	private static void tick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		// The tick that detects a level change only resets and returns; expiry checks resume on
		// the next tick.
		if (world != level) { VISIBLE.clear(); IronBloodedKnight.resetClient(); world = level; return; }
		// Iterates over a copy so expired entries can be removed during the loop; each removal
		// also turns off the form and the throw flag for that player.
		if (level != null) for (Map.Entry<UUID, Visible> entry : List.copyOf(VISIBLE.entrySet())) if (entry.getValue().until <= level.getGameTime()) { VISIBLE.remove(entry.getKey()); form(entry.getValue().state, false); IronBloodedKnight.clientThrow(entry.getKey(), false); }
	}
	private static void entities(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(IronBloodedProjectile.TYPE.get(), ArmamentRenderer::new);
		event.registerEntityRenderer(IronBloodedFragment.TYPE.get(), NoopRenderer::new);
	}
	/**
	 * The flame model is rebuilt here, and a steel layer is added to every player skin renderer,
	 * using slim arms where the skin type is SLIM.
	 */
	private static void layers(EntityRenderersEvent.AddLayers event) { flames = new IronBloodedFlameModel(); for (PlayerModelType skin : event.getSkins()) { AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin); if (renderer != null) renderer.addLayer(new SteelLayer(renderer, skin == PlayerModelType.SLIM)); } }
	/**
	 * FORM is cleared first, so only entities passing every check get a form: same level, entry
	 * not expired, matching entity id, and an avatar render state. HAND records the main arm for
	 * positioning the armament.
	 */
	private static void modifiers(RegisterRenderStateModifiersEvent event) { event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {}, (actor, state) -> { state.setRenderData(FORM, null); state.setRenderData(HAND, actor.getMainArm()); Visible v = VISIBLE.get(actor.getUUID()); if (world == actor.level() && v != null && v.until > actor.level().getGameTime() && v.state.entity() == actor.getId() && state instanceof AvatarRenderState) state.setRenderData(FORM, v.state); }); }
	/**
	 * Returns the local player's unexpired state, or null when there is no player or level, or the
	 * cache belongs to another level.
	 */
	private static IronBloodedSync.State local() { Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null || world != mc.level) return null; Visible v = VISIBLE.get(mc.player.getUUID()); return v != null && v.until > mc.level.getGameTime() ? v.state : null; }
	static IronBloodedSync.State auditState() { return local(); }
	/**
	 * While fragmented, the local player is flagged as flying every tick and fall distance is
	 * reset, so the client matches flight before the server's ability update arrives.
	 */
	private static void predictFlight(ClientTickEvent.Pre event) { Minecraft mc = Minecraft.getInstance(); IronBloodedSync.State v = local(); if (mc.player != null && v != null && v.fragmented()) { mc.player.getAbilities().mayfly = true; mc.player.getAbilities().flying = true; mc.player.resetFallDistance(); } }
	/**
	 * Hook for the first-person arm: replaces its skin with the current steel phase texture
	 * whenever the steel phase is above 0.
	 */
	public static Identifier armTexture(Identifier original) { IronBloodedSync.State v = local(); return v != null && v.steel() > 0 ? steel(v.steel()) : original; }
	/**
	 * Cracks overlay for the first-person arm, given only at the highest steel phase.
	 */
	public static Identifier armCracks() { IronBloodedSync.State v = local(); return v != null && v.steel() == 5 ? CRACKS : null; }
	private static Identifier steel(int phase) { return Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/ironblood_steel_" + phase + ".png"); }
	private static void render(RenderLivingEvent.Pre<?, ?, ?> event) {
		LivingEntityRenderState original = event.getRenderState();
		IronBloodedSync.State data = original.getRenderData(FORM);
		if (data == null || data.flame() == 0 || flames == null || !(original instanceof AvatarRenderState state)) return;
		// Flame 0-20 maps to a 0-1 scale, so the flame model grows as the value rises.
		float progress = data.flame() / 20F; PoseStack pose = event.getPoseStack(); pose.pushPose();
		// Rotated to the body yaw and flipped on X and Y like a living model, drawn full-bright
		// and nearly opaque.
		try { pose.rotateDegrees(Axis.YP, 180F - state.bodyRot); pose.scale(-progress, -progress, progress); event.getSubmitNodeCollector().submitModel(flames, state, pose, RenderTypes.entityTranslucent(FLAME), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xF2FFFFFF, null, original.outlineColor); }
		finally { pose.popPose(); }
		// At progress 0.6 or more (flame 12) the normal body is skipped. Below that the body is
		// shrunk: flame 6 gives 0.3, so the scale is 1 - 0.24 = 0.76.
		if (progress >= 0.6F) event.setCanceled(true); else pose.scale(1F - progress * 0.8F, 1F - progress * 0.8F, 1F - progress * 0.8F);
	}
	/**
	 * Above flame 10 both vanilla hands are cancelled, and one flame model is drawn only in the
	 * main-hand pass so it appears once per frame. A fresh render state supplies only ageInTicks
	 * for its animation.
	 */
	private static void hands(RenderHandEvent event) { IronBloodedSync.State v = local(); if (v == null) return; if (v.flame() > 10 && flames != null) { event.setCanceled(true); if (event.getHand() != InteractionHand.MAIN_HAND) return; PoseStack p = event.getPoseStack(); AvatarRenderState state = new AvatarRenderState(); state.ageInTicks = Minecraft.getInstance().level.getGameTime() + event.getPartialTick(); p.pushPose(); try { p.translate(0, -0.55D, -0.8D); p.scale(0.38F, -0.38F, 0.38F); event.getSubmitNodeCollector().submitModel(flames, state, p, RenderTypes.entityTranslucent(FLAME), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xDFFFFFFF, null, 0); } finally { p.popPose(); } } }
	public static void armamentFirstPerson(PoseStack pose, SubmitNodeCollector collector, int light, ItemStackRenderState item) { IronBloodedSync.State v = local(); if (v != null && v.armed()) IronBloodedClient.armamentModel(pose, collector, light, item, 0); }
	private static void armamentModel(PoseStack pose, SubmitNodeCollector collector, int light, ItemStackRenderState item, int outline) {
		if (item.isEmpty()) return;
		// Items with an infinite or NaN model bounds center are skipped to keep the pose matrix
		// finite.
		AABB box = item.getModelBoundingBox(); Vec3 center = box.getCenter(); if (!Double.isFinite(center.lengthSqr())) return;
		pose.pushPose();
		// The cage is about 0.45 wide and 0.625 tall, so each axis is scaled to the item's bounds
		// plus 0.045 of padding and clamped to 0.12-8. For example, an X size of 0.405 gives
		// 0.45/0.45 = 1.
		try { pose.translate(center.x, center.y, center.z); pose.scale((float) Math.clamp((box.getXsize() + .045D) / .45D, .12D, 8D), (float) Math.clamp((box.getYsize() + .045D) / .625D, .12D, 8D), (float) Math.clamp((box.getZsize() + .045D) / .45D, .12D, 8D));
			// Half-transparent steel in scene light first, then full-bright cracks over the same
			// cage.
			collector.submitModelPart(SteelLayer.CAGE, pose, RenderTypes.entityTranslucent(steel(5)), light, OverlayTexture.NO_OVERLAY, null, 0x80FFFFFF, outline);
			collector.submitModelPart(SteelLayer.CAGE, pose, RenderTypes.entityTranslucent(CRACKS), 0xF000F0, OverlayTexture.NO_OVERLAY, null, 0xFFFFFFFF, outline);
		} finally { pose.popPose(); }
	}
	/**
	 * Draws the thrown item full-bright at 1.1 scale, then a cage of the same scale turned to face
	 * the camera so it lines up with the item sprite.
	 */
	private static final class ArmamentRenderer extends ThrownItemRenderer<IronBloodedProjectile> { ArmamentRenderer(EntityRendererProvider.Context context) { super(context, 1.1F, true); } @Override public void submit(ThrownItemRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) { super.submit(state, pose, collector, camera); pose.pushPose(); try { pose.scale(1.1F, 1.1F, 1.1F); pose.rotate(camera.orientation); armamentModel(pose, collector, state.lightCoords, state.item, state.outlineColor); } finally { pose.popPose(); } } }
	/**
	 * Up to three lines are stacked upward in 13-pixel steps from 77 pixels above the bottom.
	 * Remaining ticks are rounded up to seconds, so 21 ticks shows 2.
	 */
	private static void hud(RenderGuiEvent.Post event) { Minecraft mc = Minecraft.getInstance(); IronBloodedSync.State v = local(); if (v == null || mc.gui.screen() != null || mc.gui.hud.isHidden() || !LotmClient.hudEnabled()) return; GuiGraphicsExtractor g = event.getGuiGraphics(); int x = g.guiWidth() / 2, y = g.guiHeight() - 77; if (v.steelActive()) g.centeredText(mc.font, Component.translatable("lotm.ironblood.steel_hud"), x, y, 0xFFFFA078); if (v.fragmented()) g.centeredText(mc.font, Component.translatable("lotm.ironblood.flames_hud", (v.remaining() + 19) / 20), x, y - 13, 0xFFACEEFF); if (v.armed()) g.centeredText(mc.font, Component.translatable("lotm.ironblood.armament_hud", Component.translatable("lotm.ironblood.mode." + v.mode()), (v.remaining() + 19) / 20), x, y - 26, 0xFFFFC19A); }
	private static final class SteelLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
		/**
		 * The shell is a player model slightly inflated to sit over the skin. CAGE is shared by
		 * every armament draw.
		 */
		private final PlayerModel shell; static final ModelPart CAGE = cage();
		SteelLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, boolean slim) { super(parent); shell = new SteelModel(slim); }
		private static ModelPart cage() {
			MeshDefinition mesh = new MeshDefinition(); PartDefinition root = mesh.getRoot();
			// Four thin fins spaced 90 degrees around Y, each tilted 0.12 radians on Z, with its
			// outer face 3.6 pixels from the axis.
			for (int i = 0; i < 4; i++) { float a = i * (float) Math.PI / 2F; root.addOrReplaceChild("fin" + i, CubeListBuilder.create().texOffs(16, 16).addBox(-0.6F, -5F, -3.6F, 1.2F, 10F, 1.2F), PartPose.rotation(0F, a, 0.12F)); }
			root.addOrReplaceChild("ring", CubeListBuilder.create().texOffs(16, 16).addBox(-3.5F, -1F, -3.5F, 7F, 1F, 7F), PartPose.ZERO);
			return LayerDefinition.create(mesh, 64, 64).bakeRoot();
		}
		@Override public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yaw, float pitch) {
			// Above flame 10 the flames replace the body, so no steel is drawn; players invisible
			// to this viewer are skipped too.
			IronBloodedSync.State v = state.getRenderData(FORM); if (v == null || v.flame() > 10 || state.isInvisibleToPlayer) return;
			if (v.steel() > 0) collector.submitModel(shell, state, pose, RenderTypes.entityTranslucent(steel(v.steel())), light, LivingEntityRenderer.getOverlayCoords(state, 0), 0xFFFFFFFF, null, state.outlineColor);
			if (v.steel() == 5) collector.submitModel(shell, state, pose, RenderTypes.entityTranslucent(CRACKS), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, state.outlineColor);
			// With no recorded arm the right hand is used; the sideways offset of one pixel flips
			// sign for the left hand so the cage stays centred on the held item.
			if (v.armed()) { pose.pushPose(); try { HumanoidArm arm = state.getRenderData(HAND); getParentModel().translateToHand(state, arm == null ? HumanoidArm.RIGHT : arm, pose); pose.rotateDegrees(Axis.XP, -90F); pose.rotateDegrees(Axis.YP, 180F); pose.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16F, 0.125D, -0.625D); armamentModel(pose, collector, light, state.getMainHandItemState(), state.outlineColor); } finally { pose.popPose(); } }
		}
	}
	private static final class SteelModel extends PlayerModel { SteelModel(boolean slim) { super(LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.035F), slim), 64, 64).bakeRoot(), slim); }
		@Override public void setupAnim(AvatarRenderState state) {
		super.setupAnim(state);
		// During the red hurt overlay the steel body is widened and flattened, and the arms swing
		// in opposite directions by up to 0.045 radians following sin(age * 2.7).
		if (state.hasRedOverlay) {
			float pulse = (float) Math.sin(state.ageInTicks * 2.7D);
			body.xScale = 1.025F; body.zScale = 0.96F; rightArm.zRot += pulse * .045F; leftArm.zRot -= pulse * .045F;
		}
	} }
	/**
	 * Only static members are used, so no instances are made.
	 */
	private IronBloodedClient() {}
}
