/*
 * Client-side support for a transformation form and for nearby weather entities. Server JSON
 * payloads arrive in receive and become Form snapshots in FORMS, keyed by entity UUID, and each
 * snapshot lasts only until its until tick. Each tick removes expired snapshots and reapplies the
 * client shape to the rest. A render-state modifier attaches the matching Form to each living
 * entity, and render draws the abyssal model in its place. mouse turns clicks into form commands,
 * ability casts and hold keepalives, while the fog, fog colour, hand and HUD hooks change the
 * view. All state is static and is cleared by reset whenever the client level object changes.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.AbyssalMonsterModel;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.AbyssalMonster;
import br.com.dalnoren.revamp.CataclysmAbilities;
import br.com.dalnoren.revamp.CataclysmEntity;
import br.com.dalnoren.revamp.CataclysmNetwork;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class CataclysmClient {
	/**
	 * One entity's form as last reported. observed is the game time it arrived and until is when
	 * it expires; attack and clock are advanced by the ticks elapsed since observed when
	 * rendering.
	 */
	private record Form(int entity, UUID uuid, boolean active, float progress, int attack, int combo, float yaw,
			boolean roar,
			int grip, long clock, long observed, long until, int left) {
	}

	/**
	 * The Form also keeps the numeric entity id, which is checked against the UUID before use.
	 */
	private static final Map<UUID, Form> FORMS = new HashMap<>();
	/**
	 * Level that the current FORMS belong to, compared by identity so that a new level object
	 * triggers reset.
	 */
	private static Object world;
	private static AbyssalMonsterModel model;
	/**
	 * True while a hold-type ability press is in progress; it is cleared on release, when a screen
	 * opens, or when the window loses focus.
	 */
	private static boolean holding;
	private static int heldTicks;
	private static final ContextKey<Form> FORM = new ContextKey<>(
			Identifier.fromNamespaceAndPath("lotm", "abyssal_monster"));

	/**
	 * Registration events (renderers, render-state modifiers, layer definitions) go to the given
	 * bus, and per-frame game events go to NeoForge.EVENT_BUS. The model exists only after layer
	 * definitions are registered, so render skips drawing until then.
	 */
	public static void register(IEventBus bus) {
		CataclysmNetwork.receiver(CataclysmClient::receive);
		CataclysmNetwork.sender(payload -> ClientPacketDistributor.sendToServer(payload));
		bus.addListener(CataclysmRenderer::register);
		bus.addListener(CataclysmClient::modifiers);
		bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) -> model = new AbyssalMonsterModel());
		NeoForge.EVENT_BUS.addListener(CataclysmClient::tick);
		NeoForge.EVENT_BUS.addListener(CataclysmClient::render);
		NeoForge.EVENT_BUS.addListener(CataclysmClient::fog);
		NeoForge.EVENT_BUS.addListener(CataclysmClient::color);
		NeoForge.EVENT_BUS.addListener(CataclysmClient::hand);
		NeoForge.EVENT_BUS.addListener(CataclysmClient::hud);
	}

	/**
	 * Restores the normal shape of every tracked entity still found in the current level before
	 * clearing, then records that level so later calls stop resetting.
	 */
	private static void reset() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null)
			for (Form f : FORMS.values())
				if (mc.level.getEntity(f.entity) instanceof LivingEntity e)
					AbyssalMonster.clientShape(e, false);
		FORMS.clear();
		AbyssalMonster.resetClient();
		holding = false;
		world = mc.level;
	}

	/**
	 * An "open" payload opens the mode screen and cancels any hold, and a "form" payload replaces
	 * the snapshot for its UUID; anything else is ignored. A missing field or wrong type throws,
	 * and all state is reset rather than kept half-updated.
	 */
	private static void receive(String raw) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		if (world != mc.level)
			reset();
		try {
			JsonObject d = JsonParser.parseString(raw).getAsJsonObject();
			if (d.has("open")) {
				holding = false;
				mc.gui.setScreen(new CataclysmScreen(d));
				return;
			}
			if (!d.has("form"))
				return;
			UUID uuid = UUID.fromString(d.get("uuid").getAsString());
			long time = mc.level.getGameTime();
			// Expiry example: received at game time 1000 with progress 0 gives until 1020, and
			// with any other progress gives 1035; the form is dropped unless a newer payload
			// replaces it first.
			Form f = new Form(d.get("entity").getAsInt(), uuid, d.get("active").getAsBoolean(),
					d.get("progress").getAsFloat(),
					d.get("attack").getAsInt(), d.get("combo").getAsInt(), d.get("yaw").getAsFloat(),
					d.get("roar").getAsBoolean(),
					d.get("grip").getAsInt(), d.get("clock").getAsLong(), time,
					time + (d.get("progress").getAsFloat() == 0 ? 20 : 35), d.get("left").getAsInt());
			FORMS.put(uuid, f);
			// Both id and UUID must match, so an entity that later takes the same numeric id is
			// not reshaped.
			if (mc.level.getEntity(f.entity) instanceof LivingEntity e && e.getUUID().equals(uuid))
				AbyssalMonster.clientShape(e, f.active);
		} catch (RuntimeException malformed) {
			reset();
		}
	}

	/**
	 * True only when the local player's own snapshot exists and is active.
	 */
	static boolean active() {
		Minecraft mc = Minecraft.getInstance();
		Form f = mc.player == null ? null : FORMS.get(mc.player.getUUID());
		return f != null && f.active;
	}

	/**
	 * Returns true and cancels the event when the click was consumed. Buttons above right-click
	 * and clicks made while a screen is open are ignored. Action 1 is a press and 0 a release.
	 */
	public static boolean mouse(InputEvent.MouseButton.Pre e, String selected, int slot) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.gui.screen() != null || e.getButton() > 1)
			return false;
		// Because && binds tighter than ||, a left click always qualifies, and a right click
		// qualifies unless one of the two named abilities is selected. A left press sends sweep,
		// and a right press sends roar, or embrace while shift is held.
		if (active() && (e.getButton() == 0 || e.getButton() == 1
				&& !selected.equals("tyrant_4_hurricane_eye") && !selected.equals("tyrant_4_cataclysm_command"))) {
			if (e.getAction() == 1)
				CataclysmNetwork.command("",
						e.getButton() == 0 ? "sweep" : mc.options.keyShift.isDown() ? "embrace" : "roar", "");
			else if (e.getAction() == 0 && e.getButton() == 1 && holding) {
				holding = false;
				CataclysmNetwork.command("", "release", "");
			}
			e.setCanceled(true);
			return true;
		}
		// Only a non-shift press of the two named abilities starts a hold; its release sends
		// release.
		if (e.getButton() == 1 && CataclysmAbilities.ids().contains(selected)) {
			if (e.getAction() == 1) {
				boolean shift = mc.options.keyShift.isDown();
				LotmNetwork.sendAction(shift ? "magician_aux" : "cast", "", slot);
				holding = !shift && (selected.equals("tyrant_4_cataclysm_command")
						|| selected.equals("tyrant_4_abyssal_monster"));
				heldTicks = 0;
			} else if (e.getAction() == 0 && holding) {
				holding = false;
				CataclysmNetwork.command("", "release", "");
			}
			e.setCanceled(true);
			return true;
		}
		return false;
	}

	private static void tick(ClientTickEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		if (world != mc.level) {
			reset();
		}
		if (mc.level == null)
			return;
		long time = mc.level.getGameTime();
		// Iterates over a copy because expired entries are removed during the loop.
		for (Form f : List.copyOf(FORMS.values())) {
			// Strictly less-than, so a form is still shown on its until tick itself.
			if (f.until < time) {
				FORMS.remove(f.uuid);
				if (mc.level.getEntity(f.entity) instanceof LivingEntity e && e.getUUID().equals(f.uuid))
					AbyssalMonster.clientShape(e, false);
				continue;
			}
			// Reapplied every tick, not only on receipt, so an entity that is found later still
			// gets the shape.
			if (mc.level.getEntity(f.entity) instanceof LivingEntity e && e.getUUID().equals(f.uuid))
				AbyssalMonster.clientShape(e, f.active);
		}
		// heldTicks starts at 0 on press, so hold is sent on the 10th, 20th and later ticks.
		// Release is sent automatically if a screen opens or focus is lost.
		if (holding) {
			if (mc.gui.screen() != null || !mc.isWindowActive()) {
				holding = false;
				CataclysmNetwork.command("", "release", "");
			} else if (++heldTicks % 10 == 0) {
				CataclysmNetwork.command("", "hold", "");
			}
		}
	}

	private static void modifiers(RegisterRenderStateModifiersEvent e) {
		e.registerEntityModifier(
				new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {
				},
				(actor, state) -> {
					Form f = FORMS.get(actor.getUUID());
					// Sets null explicitly when there is no matching form or the entity id
					// differs.
					state.setRenderData(FORM, f != null && f.entity == actor.getId() ? f : null);
				});
	}

	/**
	 * Draws the abyssal model instead of the entity. elapsed counts the ticks since the payload
	 * arrived.
	 */
	private static void render(RenderLivingEvent.Pre<?, ?, ?> e) {
		LivingEntityRenderState s = e.getRenderState();
		Form f = s.getRenderData(FORM);
		Minecraft mc = Minecraft.getInstance();
		if (f == null || model == null || mc.level == null || s.isInvisibleToPlayer)
			return;
		int elapsed = (int) (mc.level.getGameTime() - f.observed);
		// Active forms are drawn at full size. Progress 0 shrinks over the last 20 ticks: 10 ticks
		// before until, the scale is 0.5. Any other progress is used directly, with a floor of
		// 0.05.
		float scale = f.active ? 1
				: f.progress == 0 ? Math.clamp((f.until - mc.level.getGameTime()) / 20f, 0, 1)
						: Math.max(0.05F, f.progress);
		PoseStack pose = e.getPoseStack();
		pose.pushPose();
		try {
			// The snapshot yaw is used only while attack + elapsed is within 0..14. For example,
			// attack -3 enters that window 3 ticks after receipt.
			boolean attacking = f.attack + elapsed >= 0 && f.attack + elapsed <= 14;
			float yaw = attacking ? f.yaw : s.bodyRot;
			pose.rotateDegrees(Axis.YP, 180F - yaw);
			pose.scale(-scale, -scale, scale);
			Entity actor = mc.level.getEntity(f.entity);
			boolean swimming = actor != null && actor.isInWater(), flying = actor != null && !actor.onGround()
					&& !swimming;
			Vec3 grip = null;
			// Centre of the gripped target relative to the actor, rotated by yaw into model space.
			if (actor != null && mc.level.getEntity(f.grip) instanceof LivingEntity target)
				grip = target.getBoundingBox().getCenter().subtract(actor.position())
						.yRot((float) Math.toRadians(yaw));
			s.setRenderData(AbyssalMonsterModel.POSE,
					new AbyssalMonsterModel.Pose(f.clock + elapsed + (s.ageInTicks - (int) s.ageInTicks),
							f.attack + elapsed,
							f.combo,
							swimming, flying, f.roar, grip));
			Identifier skin = Identifier.fromNamespaceAndPath("lotm", "textures/entity/cataclysm/abyssal.png");
			e.getSubmitNodeCollector().submitModel(model, s, pose, RenderTypes.entityCutout(skin), s.lightCoords,
					LivingEntityRenderer.getOverlayCoords(s, 0),
					-1, null, s.outlineColor);
			// Second pass draws the glow texture with the eyes render type at a fixed packed light
			// value.
			e.getSubmitNodeCollector().submitModel(model, s, pose,
					RenderTypes.eyes(Identifier.fromNamespaceAndPath("lotm", "textures/entity/cataclysm/abyssal_glow.png")),
					15728880, LivingEntityRenderer.getOverlayCoords(s, 0), -1, null, 0);
		} finally {
			pose.popPose();
		}
		// The vanilla entity is hidden when the form is active, more than half formed, or expiring
		// with progress 0; earlier in forming, both are drawn.
		if (f.active || f.progress > 0.5 || f.progress == 0)
			e.setCanceled(true);
	}

	/**
	 * Finds a kind 0 or 3 entity whose column holds the camera: within horizontal radius 8 (kind
	 * 0) or 30 (kind 3), and from 5 below to 27 above its Y. Kind 3 also needs the camera at or
	 * above the motion-blocking heightmap. For example, kind 3 at horizontal distance 25 gives 625
	 * < 900 and passes.
	 */
	private static CataclysmEntity weather() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return null;
		Vec3 eye = mc.gameRenderer.mainCamera().position();
		for (CataclysmEntity v : mc.level.getEntitiesOfClass(CataclysmEntity.class,
				mc.player.getBoundingBox().inflate(35),
				c -> c.kind() == 0 || c.kind() == 3)) {
			double r = v.kind() == 3 ? 30 : 8;
			if (eye.multiply(1, 0, 1).distanceToSqr(v.position().multiply(1, 0, 1)) < r * r && eye.y > v.getY() - 5
					&& eye.y < v.getY() + 27
					&& (v.kind() == 0 || mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
							(int) Math.floor(eye.x), (int) Math.floor(eye.z)) <= eye.y))
				return v;
		}
		return null;
	}

	/**
	 * Weather fog takes priority; otherwise underwater fog is widened while the form is active.
	 */
	private static void fog(ViewportEvent.RenderFog e) {
		Minecraft mc = Minecraft.getInstance();
		if (weather() != null) {
			e.setNearPlaneDistance(2);
			e.setFarPlaneDistance(18);
		} else if (active() && mc.player != null && mc.player.isUnderWater()) {
			e.setNearPlaneDistance(1);
			e.setFarPlaneDistance(64);
		}
	}

	private static void color(ViewportEvent.ComputeFogColor e) {
		Minecraft mc = Minecraft.getInstance();
		if (weather() != null) {
			e.setRed(0.12f);
			e.setGreen(0.19f);
			e.setBlue(0.26f);
		} else if (active() && mc.player != null && mc.player.isUnderWater()) {
			e.setRed(0.12f);
			e.setGreen(0.30f);
			e.setBlue(0.40f);
		}
	}

	private static void hand(RenderHandEvent e) {
		if (active())
			e.setCanceled(true);
	}

	/**
	 * Panel width is capped at 590 and shrinks with narrow windows, with text wrapped to 560 or
	 * less.
	 */
	private static void hud(RenderGuiEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		if (!active() || mc.gui.screen() != null || mc.gui.hud.isHidden())
			return;
		var g = e.getGuiGraphics();
		g.fill(8, 8, Math.min(g.guiWidth() - 8, 590), 47, 0xd00b2130);
		g.textWithWordWrap(mc.font, CataclysmScreen.tr("form_controls"), 16, 15,
				Math.min(g.guiWidth() - 32, 560), 0xffd3f5ff);
	}

	private CataclysmClient() {
	}
}
