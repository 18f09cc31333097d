/*
 * Receives per-entity form rows from the server as JSON, keeps them as short-lived records keyed
 * by UUID, and turns them into client visuals. receive validates a packet, calls the body-shape
 * hooks for rows that were added, changed or dropped, then replaces the record map. tick resets
 * everything when the level changes, and re-applies or clears shapes as records expire. A
 * render-state modifier copies each entity's live record into three render-data keys; render reads
 * those keys to skip drawing or to draw a wolf or polar bear model instead, and hands hides the
 * local first-person hands.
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

/**
 * Client presentation of power forms reported by the server: replaces or hides the rendered
 * avatar, swaps skins for disguise forms and hides hands for shadow-like forms.
 */
public final class PowerFormRendering {
    /**
     * One server row: the network entity id, the UUID that id must still belong to, the form name
     * and the game tick at which the row stops counting.
     */
    private record Visible(int entity, UUID uuid, String form, long until) {}

    /**
     * Records by entity UUID. A record is used only while its entity id still resolves to an
     * entity with that same UUID.
     */
    private static final Map<UUID, Visible> VISIBLE = new HashMap<>();
    /**
     * Render-data keys written by the modifier and read by render; null means the form does not
     * apply to that entity.
     */
    private static final ContextKey<Boolean> WOLF =
            new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "wolf_form"));
    private static final ContextKey<Boolean> SHADOW =
            new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "surface_shadow"));
    private static final ContextKey<String> NATURE =
            new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "organic_form"));

    /**
     * Texture drawn on the wolf model for werewolf forms, and for any nature form that is neither
     * nature_wolf nor drawn as a bear.
     */
    private static final Identifier SKIN = Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/werewolf_player.png");
    /**
     * Baked in layers; while model is null, render leaves every entity to its normal renderer.
     */
    private static AdultWolfModel model;
    private static PolarBearModel bear;
    /**
     * Last level seen, compared by identity with the live level to detect a level change and to
     * reject records from an older level.
     */
    private static Object world;

    private PowerFormRendering() {}

    /**
     * bus receives the layer and render-state registration events, while the hand, render and tick
     * listeners go on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        LotmNetwork.setFormReceiver(PowerFormRendering::receive);
        bus.addListener(PowerFormRendering::layers);
        bus.addListener(PowerFormRendering::modifiers);
        NeoForge.EVENT_BUS.addListener(PowerFormRendering::hands);
        NeoForge.EVENT_BUS.addListener(PowerFormRendering::render);
        NeoForge.EVENT_BUS.addListener(PowerFormRendering::tick);
    }

    private static void layers(EntityRenderersEvent.AddLayers event) {
        model = new AdultWolfModel(event.getContext().bakeLayer(ModelLayers.WOLF));
        bear = new PolarBearModel(event.getContext().bakeLayer(ModelLayers.POLAR_BEAR));
    }

    /**
     * Runs during state extraction for every living-entity renderer; all three keys are written on
     * each call, with null when the form does not match.
     */
    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (actor, state) -> {
                    var record = VISIBLE.get(actor.getUUID());
                    // A record applies only in the level it was received for, to the same entity
                    // id, and before its expiry tick.
                    boolean shown = world == actor.level()
                            && record != null
                            && record.entity == actor.getId()
                            && record.until > actor.level().getGameTime();
                    state.setRenderData(WOLF, shown && record.form.startsWith("werewolf_")
                            ? Boolean.TRUE
                            : null);
                    state.setRenderData(NATURE, shown && record.form.startsWith("nature_")
                            ? record.form
                            : null);
                    // These five forms make render skip the entity entirely.
                    state.setRenderData(SHADOW, shown && (record.form.equals("moon_light")
                            || record.form.equals("shadow_surface")
                            || record.form.equals("flesh_compressed")
                            || record.form.equals("flesh_refuge")
                            || record.form.equals("shepherd_echo"))
                            ? Boolean.TRUE
                            : null);
                    // Faceless and persona forms replace the avatar skin with a generated human skin.
                    if (!shown
                            || (!record.form.startsWith("faceless_")
                                    && !record.form.startsWith("persona_"))
                            || !(state instanceof AvatarRenderState avatar)
                            || avatar.skin == null) return;
                    // persona_ forms carry the digit right after the 8-character prefix, and
                    // faceless_ forms carry it as the last character; e.g. persona_3_s gives
                    // variant 3 and a slim model, while faceless_2 gives variant 2 and keeps the
                    // skin's own model type.
                    int variant = record.form.startsWith("persona_")
                            ? record.form.charAt(8) - '0'
                            : record.form.charAt(record.form.length() - 1) - '0';
                    boolean slim = record.form.startsWith("persona_")
                            ? record.form.endsWith("_s")
                            : avatar.skin.model() == PlayerModelType.SLIM;
                    ClientAsset.ResourceTexture texture = new ClientAsset.ResourceTexture(
                            Identifier.fromNamespaceAndPath("lotm", "persona_" + variant),
                            HumanSkins.skin(variant, slim));
                    // Only the body texture is replaced; cape and elytra are null.
                    avatar.skin = new PlayerSkin(texture, null, null,
                            slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, false);
                });
    }

    private static void tick(ClientTickEvent.Pre event) {
        ClientLevel level = Minecraft.getInstance().level;
        // A new or absent level drops all records and resets the four body systems' visuals, since
        // entity ids from the old level do not carry over.
        if (world != level) {
            VISIBLE.clear();
            RevampBodies.resetVisuals();
            FleshArts.resetVisuals();
            BodyRefuge.resetVisuals();
            ShepherdArts.resetVisuals();
            world = level;
        }
        if (level == null) return;
        // Iterates a copy because expired records are removed from the map inside the loop.
        for (Visible v : List.copyOf(VISIBLE.values())) {
            // Expired records clear the shape with an empty form; live records re-apply their form
            // on every tick while their entity resolves.
            if (v.until <= level.getGameTime()) {
                VISIBLE.remove(v.uuid);
                if (level.getEntity(v.entity) instanceof LivingEntity e && e.getUUID().equals(v.uuid)) {
                    visualShape(e, "");
                }
            } else if (level.getEntity(v.entity) instanceof LivingEntity e && e.getUUID().equals(v.uuid)) {
                visualShape(e, v.form);
            }
        }
    }

    /**
     * Handles one form packet. A parse failure, wrong dimension, oversize list or unknown form
     * leaves the current records and shapes untouched.
     */
    private static void receive(String json) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        try {
            var packet = JsonParser.parseString(json).getAsJsonObject();
            if (!level.dimension().identifier().toString().equals(
                    packet.get("dimension").getAsString())) return;
            var rows = packet.getAsJsonArray("forms");
            // Packets with more than 128 rows are dropped whole.
            if (rows.size() > 128) return;
            var parsed = new HashMap<UUID, Visible>();
            for (var element : rows) {
                var row = element.getAsJsonObject();
                String form = row.get("form").getAsString();
                // An unknown form rejects the whole packet.
                if (!PowerForms.validKind(form)) return;
                UUID id = UUID.fromString(row.get("uuid").getAsString());
                // Clamped to 0..40, so a row lasts at most 40 game ticks unless a later packet
                // renews it; e.g. 100 becomes 40, giving until = now + 40, while 0 or less gives
                // until = now, which tick treats as already expired.
                int ticks = Math.clamp(row.get("ticks").getAsInt(), 0, 40);
                int entity = row.get("entity").getAsInt();
                // A repeated UUID keeps its last row.
                parsed.put(id, new Visible(entity, id, form, level.getGameTime() + ticks));
            }
            // Entities absent from the new packet get their shape cleared before the map is
            // replaced.
            for (Visible old : VISIBLE.values()) {
                if (!parsed.containsKey(old.uuid)
                        && level.getEntity(old.entity) instanceof LivingEntity e
                        && e.getUUID().equals(old.uuid)) visualShape(e, "");
            }
            for (Visible v : parsed.values()) {
                Visible prior = VISIBLE.get(v.uuid);
                // Rows whose form is unchanged are not re-applied here.
                if (prior != null && prior.form.equals(v.form)) continue;
                if (!(level.getEntity(v.entity) instanceof LivingEntity e)
                        || !e.getUUID().equals(v.uuid)) continue;
                visualShape(e, v.form);
            }
            // Reached only after every row has parsed, so the map is swapped as a whole.
            world = level;
            VISIBLE.clear();
            VISIBLE.putAll(parsed);
        } catch (RuntimeException ignored) {
            // A malformed or incompatible packet must not discard the current avatar shape.
        }
    }

    /**
     * Forwards to the four body systems; an empty form clears their visual.
     */
    private static void visualShape(LivingEntity e, String form) {
        RevampBodies.visualShape(e, form);
        FleshArts.visualShape(e, form);
        BodyRefuge.visualShape(e, form);
        ShepherdArts.visualShape(e, form);
    }

    /**
     * Hides the local player's first-person hands while moon_light, shadow_surface or one of the
     * two flesh forms is live on them.
     */
    private static void hands(RenderHandEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level != world) return;
        var v = VISIBLE.get(mc.player.getUUID());
        if (v != null
                && v.entity == mc.player.getId()
                && (v.form.equals("moon_light")
                        || v.form.equals("shadow_surface")
                        || v.form.equals("flesh_compressed")
                        || v.form.equals("flesh_refuge"))
                && v.until > mc.level.getGameTime()) event.setCanceled(true);
    }

    private static void render(RenderLivingEvent.Pre<?, ?, ?> event) {
        LivingEntityRenderState original = event.getRenderState();
        if (Boolean.TRUE.equals(original.getRenderData(SHADOW))) {
            event.setCanceled(true);
            return;
        }
        String nature = original.getRenderData(NATURE);
        // Plain entities, and all entities before layers has run, fall through to normal
        // rendering.
        if (model == null || nature == null && !Boolean.TRUE.equals(original.getRenderData(WOLF))) return;
        event.setCanceled(true);
        // The normal render is already cancelled, so an entity hidden from this player draws
        // nothing.
        if (original.isInvisibleToPlayer) return;
        // The bear model is used only for nature_bear and only once it is baked; otherwise the
        // wolf model is drawn.
        if ("nature_bear".equals(nature) && bear != null) {
            var state = new PolarBearRenderState();
            state.bodyRot = original.bodyRot;
            state.yRot = original.yRot;
            state.xRot = original.xRot;
            state.ageInTicks = original.ageInTicks;
            state.walkAnimationPos = original.walkAnimationPos;
            state.walkAnimationSpeed = original.walkAnimationSpeed;
            state.scale = 1.0F;
            state.ageScale = 1.0F;
            state.hasRedOverlay = original.hasRedOverlay;
            Identifier texture = Identifier.withDefaultNamespace("textures/entity/bear/polarbear.png");
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            try {
                // Matches the usual living-entity setup: turn to the body yaw, flip X and Y into
                // model space, then lift by the model height offset.
                pose.rotateDegrees(Axis.YP, 180.0F - original.bodyRot);
                pose.scale(-1.0F, -1.0F, 1.0F);
                pose.translate(0.0, -1.501, 0.0);
                event.getSubmitNodeCollector().submitModel(
                        bear, state, pose, RenderTypes.entityCutout(texture),
                        original.lightCoords,
                        LivingEntityRenderer.getOverlayCoords(original, 0.0F),
                        -1, null, original.outlineColor);
            } finally {
                // Popped in finally so the pose stack stays balanced if submission throws.
                pose.popPose();
            }
            return;
        }
        Identifier texture = "nature_wolf".equals(nature)
                ? Identifier.withDefaultNamespace("textures/entity/wolf/wolf.png")
                : SKIN;
        // The werewolf form is drawn larger than the animal forms.
        float scale = nature == null ? 1.45F : 1.0F;
        var state = new WolfRenderState();
        state.bodyRot = original.bodyRot;
        state.yRot = original.yRot;
        state.xRot = original.xRot;
        state.ageInTicks = original.ageInTicks;
        state.walkAnimationPos = original.walkAnimationPos;
        state.walkAnimationSpeed = original.walkAnimationSpeed;
        state.scale = 1.0F;
        state.ageScale = 1.0F;
        state.tailAngle = 0.65F;
        state.wetShade = 1.0F;
        state.isInWater = original.isInWater;
        // Only the werewolf form is drawn angry.
        state.isAngry = nature == null;
        state.hasRedOverlay = original.hasRedOverlay;
        state.bodyArmorItem = ItemStack.EMPTY;
        state.texture = texture;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            pose.rotateDegrees(Axis.YP, 180.0F - original.bodyRot);
            pose.scale(-scale, -scale, scale);
            pose.translate(0.0, -1.501, 0.0);
            event.getSubmitNodeCollector().submitModel(
                    model,
                    state,
                    pose,
                    original.isInvisible
                            ? RenderTypes.entityTranslucent(texture)
                            : RenderTypes.entityCutout(texture),
                    original.lightCoords,
                    LivingEntityRenderer.getOverlayCoords(original, 0.0F),
                    original.isInvisible ? 0x40FFFFFF : -1,
                    null,
                    original.outlineColor);
        } finally {
            pose.popPose();
        }
    }
}
