/*
 * Keeps a client-side table of which living entities currently show a power form and changes how
 * they are drawn. Whole-table packets reach receive, which checks them and stores each row with an
 * expiry game time. The client tick drops expired rows and keeps re-applying live forms to the
 * four body systems through visualShape. A render-state modifier turns each row into flags or a
 * swapped player skin. The render and hand hooks read those flags to hide the entity, draw a
 * tinted copy, or draw a wolf or polar bear model instead. All shared state is valid only for the
 * level stored in world.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.BodyRefuge;
import br.com.dalnoren.revamp.FleshArts;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.server.PowerForms;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.animal.polarbear.PolarBearModel;
import net.minecraft.client.model.animal.wolf.AdultWolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.PolarBearRenderState;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PowerFormRendering {

	/**
	 * The entity is its network id, checked next to uuid so a row only applies to that same entity
	 * instance; until is an absolute game time, and the row counts as stale from that tick on.
	 */
	private record Visible(int entity, UUID uuid, String form, long until) {
	}

	/**
	 * Keyed by UUID and replaced whole by each accepted packet; the render hooks only read it.
	 */
	private static final Map<UUID, Visible> VISIBLE = new HashMap<>();
	private static final ContextKey<Boolean> SOUL = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "black_knight_soul"));
	private static final ContextKey<Boolean> WOLF = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "wolf_form"));
	private static final ContextKey<Boolean> SHADOW = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "surface_shadow"));
	private static final ContextKey<String> NATURE = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "organic_form"));
	private static final Identifier SKIN = Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/werewolf_player.png");
	private static AdultWolfModel model;
	private static PolarBearModel bear;
	/**
	 * The level that VISIBLE belongs to, compared by identity; every hook ignores the rows unless
	 * the current level is this exact object.
	 */
	private static Object world;

	private PowerFormRendering() {
	}

	public static void register(IEventBus bus) {
		LotmNetwork.setFormReceiver(PowerFormRendering::receive);
		bus.addListener(PowerFormRendering::layers);
		bus.addListener(PowerFormRendering::modifiers);
		NeoForge.EVENT_BUS.addListener(PowerFormRendering::hands);
		NeoForge.EVENT_BUS.addListener(PowerFormRendering::render);
		NeoForge.EVENT_BUS.addListener(PowerFormRendering::tick);
	}

	private static void layers(EntityRenderersEvent.AddLayers event) {
		// Until these models are baked, model stays null and render leaves every entity to vanilla
		// drawing.
		model = new AdultWolfModel(event.getContext().bakeLayer(ModelLayers.WOLF));
		bear = new PolarBearModel(event.getContext().bakeLayer(ModelLayers.POLAR_BEAR));
	}

	private static void modifiers(RegisterRenderStateModifiersEvent event) {
		event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {
		}, (actor, state) -> {
			Visible record = VISIBLE.get(actor.getUUID());
			// Needs the same level, the same entity id and an unexpired row, so a stale or foreign
			// row never changes how an entity is drawn.
			boolean shown = world == actor.level()
					&& record != null
					&& record.entity == actor.getId()
					&& record.until > actor.level().getGameTime();
			// Each key is written on every extraction, null when the form doesn't apply, so render
			// only sees flags from the current row.
			state.setRenderData(WOLF, shown && record.form.startsWith("werewolf_") ? Boolean.TRUE : null);
			state.setRenderData(SOUL, shown && record.form.equals("black_knight_soul") ? Boolean.TRUE : null);
			state.setRenderData(NATURE, shown && record.form.startsWith("nature_") ? record.form : null);
			state.setRenderData(SHADOW, shown && (record.form.equals("moon_light") || record.form.equals("shadow_surface") || record.form.equals("flesh_compressed") || record.form.equals("flesh_refuge") || record.form.equals("shepherd_echo") || record.form.equals("hosted_spirit_body")) ? Boolean.TRUE : null);
			if (shown && (record.form.startsWith("faceless_") || record.form.startsWith("persona_")) && state instanceof AvatarRenderState avatar && avatar.skin != null) {
				// For persona forms the digit follows the 8-character prefix, so "persona_3_s"
				// gives 3; for faceless forms it is the last character, so "faceless_2" gives 2.
				int variant = record.form.startsWith("persona_") ? record.form.charAt(8) - '0' : record.form.charAt(record.form.length() - 1) - '0';
				// Persona forms pick the arm model by an "_s" suffix, while faceless forms keep
				// the model of the player's own skin.
				boolean slim = record.form.startsWith("persona_") ? record.form.endsWith("_s") : avatar.skin.model() == PlayerModelType.SLIM;
				ClientAsset.ResourceTexture texture = new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("lotm", "persona_" + variant), HumanSkins.skin(variant, slim));
				avatar.skin = new PlayerSkin(texture, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, false);
			}
		});
	}

	/** Drops all entries and resets every body system's visuals when the client's level changed. */
	private static void follow(ClientLevel level) {
		// A null level also counts as a change, so leaving a world empties the table and resets
		// every system.
		if (world != level) {
			VISIBLE.clear();
			RevampBodies.resetVisuals();
			FleshArts.resetVisuals();
			BodyRefuge.resetVisuals();
			ShepherdArts.resetVisuals();
			world = level;
		}
	}

	private static void tick(ClientTickEvent.Pre event) {
		ClientLevel level = Minecraft.getInstance().level;
		follow(level);
		if (level != null) {
			// Iterates a copy because expired rows are removed inside the loop.
			for (Visible v : List.copyOf(VISIBLE.values())) {
				if (v.until <= level.getGameTime()) {
					VISIBLE.remove(v.uuid);
					if (level.getEntity(v.entity) instanceof LivingEntity e
							&& e.getUUID().equals(v.uuid)) {
						// The empty form tells each body system that the entity no longer has a
						// form.
						visualShape(e, "");
					}
				} else if (level.getEntity(v.entity) instanceof LivingEntity e
						&& e.getUUID().equals(v.uuid)) {
					// Live forms are re-applied every tick, so an entity that loads after its
					// packet still takes its shape.
					visualShape(e, v.form);
				}
			}
		}
	}

	/**
	 * Takes a packet all or nothing: any check that fails discards the whole packet and leaves the
	 * current table as it was.
	 */
	private static void receive(String json) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		try {
			JsonObject packet = JsonParser.parseString(json).getAsJsonObject();
			// Packets meant for another dimension are dropped as a whole.
			if (!level.dimension().identifier().toString().equals(packet.get("dimension").getAsString())) {
				return;
			}
			JsonArray rows = packet.getAsJsonArray("forms");
			if (rows.size() > 128) {
				return;
			}
			HashMap<UUID, Visible> parsed = new HashMap<>();
			for (JsonElement element : rows) {
				JsonObject row = element.getAsJsonObject();
				String form = row.get("form").getAsString();
				// A single unknown form rejects the whole packet, not only that row.
				if (!PowerForms.validKind(form)) {
					return;
				}
				UUID id = UUID.fromString(row.get("uuid").getAsString());
				// The clamp keeps a row alive for at most 40 ticks unless a new packet renews it:
				// 100 becomes 40 and -5 becomes 0, which already counts as expired.
				int ticks = Math.clamp(row.get("ticks").getAsInt(), 0, 40);
				int entity = row.get("entity").getAsInt();
				parsed.put(id, new Visible(entity, id, form, level.getGameTime() + ticks));
			}
			// Runs before the diff, so after a level change the old rows are already gone and are
			// not compared.
			follow(level);
			// Entities that were in the old table but are absent from the new packet get their
			// form cleared.
			for (Visible old : VISIBLE.values()) {
				if (!parsed.containsKey(old.uuid)
						&& level.getEntity(old.entity) instanceof LivingEntity e
						&& e.getUUID().equals(old.uuid)) {
					visualShape(e, "");
				}
			}
			for (Visible v : parsed.values()) {
				Visible prior = VISIBLE.get(v.uuid);
				// Only new or changed forms are pushed at once; unchanged ones keep being renewed
				// by tick.
				if (prior == null || !prior.form.equals(v.form)) {
					if (level.getEntity(v.entity) instanceof LivingEntity e
							&& e.getUUID().equals(v.uuid)) {
						visualShape(e, v.form);
					}
				}
			}
			// Swapping the table in only after every row has been pushed means the diff above
			// reads the old contents.
			world = level;
			VISIBLE.clear();
			VISIBLE.putAll(parsed);
		} catch (RuntimeException ignored) {
		}
	}

	private static void visualShape(LivingEntity e, String form) {
		// Every system gets the same call; none of them is skipped when another one takes the
		// form.
		RevampBodies.visualShape(e, form);
		FleshArts.visualShape(e, form);
		BodyRefuge.visualShape(e, form);
		ShepherdArts.visualShape(e, form);
	}

	private static void hands(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level != world) {
			return;
		}
		Visible v = VISIBLE.get(mc.player.getUUID());
		// Only these four forms hide the first-person hands; the rest of the SHADOW forms hide
		// only the body.
		if (v != null && v.entity == mc.player.getId()
				&& (v.form.equals("moon_light") || v.form.equals("shadow_surface") || v.form.equals("flesh_compressed") || v.form.equals("flesh_refuge"))
				&& v.until > mc.level.getGameTime()) {
			event.setCanceled(true);
		}
	}

	/**
	 * Cancels vanilla drawing and redraws the entity with its own model and texture as a
	 * translucent layer with a fixed tint; an entity hidden from the player ends up with nothing
	 * drawn.
	 */
	private static void renderSoul(RenderLivingEvent.Pre event) {
		LivingEntityRenderState state = event.getRenderState();
		event.setCanceled(true);
		if (state.isInvisibleToPlayer) {
			return;
		}
		LivingEntityRenderer renderer = event.getRenderer();
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		try {
			// Turning by the body yaw, flipping X and Y and shifting down by 1.501 sets up the
			// model space; each branch in render repeats this.
			pose.rotateDegrees(Axis.YP, 180.0f - state.bodyRot);
			pose.scale(-state.scale, -state.scale, state.scale);
			pose.translate(0.0, -1.501, 0.0);
			event.getSubmitNodeCollector().submitModel(renderer.getModel(), state, pose, RenderTypes.entityTranslucent(renderer.getTextureLocation(state)), state.lightCoords, LivingEntityRenderer.getOverlayCoords(state, 0.0f), 0xaa9ecedb, null, state.outlineColor);
		} finally {
			pose.popPose();
		}
	}

	private static void render(RenderLivingEvent.Pre<?, ?, ?> event) {
		LivingEntityRenderState original = event.getRenderState();
		// The checks run in order: soul beats shadow, and shadow beats nature or wolf, so each
		// entity takes one outcome.
		if (Boolean.TRUE.equals(original.getRenderData(SOUL))) {
			renderSoul(event);
			return;
		}
		if (Boolean.TRUE.equals(original.getRenderData(SHADOW))) {
			event.setCanceled(true);
			return;
		}
		String nature = original.getRenderData(NATURE);
		// Reads as model == null || (no nature && no wolf flag); in both cases vanilla drawing
		// goes ahead.
		if (model == null || nature == null && !Boolean.TRUE.equals(original.getRenderData(WOLF))) {
			return;
		}
		event.setCanceled(true);
		if (original.isInvisibleToPlayer) {
			return;
		}
		// If the bear model is missing, nature_bear falls through to the wolf path below.
		if ("nature_bear".equals(nature) && bear != null) {
			PolarBearRenderState state = new PolarBearRenderState();
			state.bodyRot = original.bodyRot;
			state.yRot = original.yRot;
			state.xRot = original.xRot;
			state.ageInTicks = original.ageInTicks;
			state.walkAnimationPos = original.walkAnimationPos;
			state.walkAnimationSpeed = original.walkAnimationSpeed;
			state.scale = 1.0f;
			state.ageScale = 1.0f;
			state.hasRedOverlay = original.hasRedOverlay;
			Identifier texture = Identifier.withDefaultNamespace("textures/entity/bear/polarbear.png");
			PoseStack pose = event.getPoseStack();
			pose.pushPose();
			try {
				pose.rotateDegrees(Axis.YP, 180.0f - original.bodyRot);
				pose.scale(-1.0f, -1.0f, 1.0f);
				pose.translate(0.0, -1.501, 0.0);
				event.getSubmitNodeCollector().submitModel(bear, state, pose, RenderTypes.entityCutout(texture), original.lightCoords, LivingEntityRenderer.getOverlayCoords(original, 0.0f), -1, null, original.outlineColor);
			} finally {
				pose.popPose();
			}
			return;
		}
		// A werewolf form uses SKIN at 1.45 scale and looks angry; nature_wolf uses the vanilla
		// wolf texture at 1.0; any other nature_ form uses SKIN at 1.0.
		Identifier texture = "nature_wolf".equals(nature) ? Identifier.withDefaultNamespace("textures/entity/wolf/wolf.png") : SKIN;
		float scale = nature == null ? 1.45f : 1.0f;
		WolfRenderState state = new WolfRenderState();
		state.bodyRot = original.bodyRot;
		state.yRot = original.yRot;
		state.xRot = original.xRot;
		state.ageInTicks = original.ageInTicks;
		state.walkAnimationPos = original.walkAnimationPos;
		state.walkAnimationSpeed = original.walkAnimationSpeed;
		state.scale = 1.0f;
		state.ageScale = 1.0f;
		state.tailAngle = 0.65f;
		state.wetShade = 1.0f;
		state.isInWater = original.isInWater;
		state.isAngry = nature == null;
		state.hasRedOverlay = original.hasRedOverlay;
		state.bodyArmorItem = ItemStack.EMPTY;
		state.texture = texture;
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		try {
			pose.rotateDegrees(Axis.YP, 180.0f - original.bodyRot);
			pose.scale(-scale, -scale, scale);
			pose.translate(0.0, -1.501, 0.0);
			// An invisible entity that the player can still see gets a translucent pass with a
			// low-alpha color instead of the cutout one.
			event.getSubmitNodeCollector().submitModel(model, state, pose, original.isInvisible ? RenderTypes.entityTranslucent(texture) : RenderTypes.entityCutout(texture), original.lightCoords, LivingEntityRenderer.getOverlayCoords(original, 0.0f), original.isInvisible ? 0x40ffffff : -1, null, original.outlineColor);
		} finally {
			pose.popPose();
		}
	}
}
