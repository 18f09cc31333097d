/*
 * Keeps client-side state for a wolf form, a darkness domain and a veil effect, and applies it to
 * rendering, fog, input and the HUD. receive parses each JSON message into one of three maps keyed
 * by UUID and gives each entry an expiry game time. tick drops expired entries and keeps each
 * entity's client shape in step with its form. The render-state modifier copies map entries onto
 * each living entity's render state, and render draws the wolf or veil model from that data.
 * Domain lookups drive fog distance, fog colour, darkness and sound volume, and all three maps are
 * cleared whenever the client level object changes.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.NightVeilModel;
import br.com.dalnoren.client.model.NightWolfModel;
import br.com.dalnoren.revamp.NightWolf;
import br.com.dalnoren.revamp.NightwatcherNetwork;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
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

public final class NightwatcherClient {
    /**
     * The entity field is a network id and is checked against uuid before use; until is the game
     * time after which tick discards the entry.
     */
    private record Form(int entity, UUID uuid, boolean active, String phase, float progress, long until) {}

    /**
     * Breaches hold block-centre positions; mode 2 enables the mark action in mouse.
     */
    private record Domain(
            UUID owner, Vec3 center, float radius, int mode, List<Vec3> breaches, long until) {}

    private record Veil(int entity, UUID uuid, int kind, long until) {}

    /**
     * Keyed by UUID, so a newer message for the same actor replaces the older entry.
     */
    private static final Map<UUID, Form> FORMS = new HashMap<>();

    private static final Map<UUID, Domain> DOMAINS = new HashMap<>();

    private static final Map<UUID, Veil> VEILS = new HashMap<>();

    /**
     * Incremented in render for each submission of the local player's own form; never reset in
     * this class.
     */
    static int selfSubmissions;

    /**
     * The level the maps belong to, compared by identity so that any new level object triggers
     * reset.
     */
    private static Object world;

    /**
     * The wolf and veil models are created on RegisterLayerDefinitions; render returns early while
     * wolf is null.
     */
    private static NightWolfModel wolf;

    private static NightVeilModel veil;

    /**
     * Keys under which modifiers attaches form and veil data to each render state for render to
     * read back.
     */
    private static final ContextKey<Form> FORM =
            new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "night_wolf"));

    private static final ContextKey<Veil> VEIL =
            new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "night_veil"));

    private static Identifier skin(String name) {
        return Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/" + name + ".png");
    }

    /**
     * Hooks the network receiver and sender, then mod-bus listeners for render-state modifiers and
     * model creation, then game-bus listeners for tick, living render, fog, fog colour, hand and
     * HUD.
     */
    public static void register(IEventBus bus) {
        NightwatcherNetwork.receiver(NightwatcherClient::receive);
        NightwatcherNetwork.sender(payload -> ClientPacketDistributor.sendToServer(payload));
        bus.addListener(NightwatcherClient::modifiers);
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) -> {
            wolf = new NightWolfModel();
            veil = new NightVeilModel();
        });
        NeoForge.EVENT_BUS.addListener(NightwatcherClient::tick);
        NeoForge.EVENT_BUS.addListener(NightwatcherClient::render);
        NeoForge.EVENT_BUS.addListener(NightwatcherClient::fog);
        NeoForge.EVENT_BUS.addListener(NightwatcherClient::color);
        NeoForge.EVENT_BUS.addListener(NightwatcherClient::hand);
        NeoForge.EVENT_BUS.addListener(NightwatcherClient::hud);
    }

    /**
     * Restores normal shape for every form entity still loaded before clearing, so none stays in
     * wolf shape; then records the current level so the next identity check passes.
     */
    private static void reset() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (Form f : FORMS.values())
                if (
                        mc.level.getEntity(f.entity) instanceof LivingEntity e)
                    NightWolf.clientShape(e, false);
        }
        FORMS.clear();
        DOMAINS.clear();
        VEILS.clear();
        NightWolf.resetClient();
        world =
                mc.level;
    }

    private static void receive(String raw) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // The level changed since the last message, so old entries are dropped before new ones are
        // stored.
        if (world != mc.level) reset();
        try {
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            // Entries last 35 ticks unless refreshed; e.g. received at tick 1000, an entry
            // survives while tick ≤ 1035 and is removed at 1036.
            long until = mc.level.getGameTime() + 35L;
            // An open message only shows the screen with the whole object and stores nothing.
            if (o.has("open")) {
                mc.gui.setScreen(new NightwatcherScreen(o));
                return;
            }
            // Domain message; domain false removes that owner's domain instead of storing one.
            if (o.has("world")) {
                UUID owner = UUID.fromString(o.get("owner").getAsString());
                if (!o.get("domain").getAsBoolean()) {
                    DOMAINS.remove(owner);
                    return;
                }
                ArrayList<Vec3> gaps = new ArrayList<>();
                for (JsonElement b : o.getAsJsonArray("breaches")) {
                    JsonArray a = b.getAsJsonArray();
                    // Shifts block coordinates to centres, e.g. [10, 64, -3] becomes (10.5, 64.5,
                    // -2.5).
                    gaps.add(new Vec3(a.get(0).getAsDouble() + 0.5, a.get(1).getAsDouble() + 0.5, a.get(2).getAsDouble() + 0.5));
                }
                DOMAINS.put(
                        owner,
                        new Domain(
                                owner,
                                new Vec3(
                                        o.get("x").getAsDouble(),
                                        o.get("y").getAsDouble(),
                                        o.get("z").getAsDouble()),
                                o.get("radius").getAsFloat(),
                                o.get("mode").getAsInt(),
                                gaps,
                                until));
                return;
            }
            // Veil and form messages both require uuid and entity; a missing field throws into the
            // catch below.
            UUID id = UUID.fromString(o.get("uuid").getAsString());
            int entity = o.get("entity").getAsInt();
            if (o.has("veil")) {
                int kind = o.get("veil").getAsInt();
                // Kind 0 and not obscured both mean the veil is removed.
                if (kind == 0 || !o.get("obscured").getAsBoolean()) {
                    VEILS.remove(id);
                    return;
                }
                VEILS.put(id, new Veil(entity, id, kind, until));
                return;
            }
            if (o.has("form")) {
                String phase = o.get("phase").getAsString();
                Form f = new Form(
                        entity,
                        id,
                        o.get("wolf").getAsBoolean(),
                        phase,
                        o.get("progress").getAsFloat(),
                        phase.equals("revert") ? mc.level.getGameTime() + 20 : until);
                FORMS.put(id, f);
                // Shape is only applied when the entity id currently belongs to the same UUID.
                if (mc.level.getEntity(entity) instanceof LivingEntity e && e.getUUID().equals(id))
                    NightWolf.clientShape(e, f.active);
            }
        } catch (
                RuntimeException malformed) {
            reset();
        }
    }

    private static void tick(ClientTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        // Repeats the level check so state is dropped even when no message arrives.
        if (world != mc.level) reset();
        if (mc.level == null) return;
        long t = mc.level.getGameTime();
        DOMAINS.values().removeIf(d -> d.until < t);
        VEILS.values().removeIf(v -> v.until < t);
        // Iterates over a copy because expired forms are removed from FORMS inside the loop.
        for (Form f : List.copyOf(FORMS.values())) {
            if (f.until < t) {
                FORMS.remove(f.uuid);
                // Expired form: shape is reset to normal for whatever entity holds that id,
                // without the UUID check.
                if (mc.level.getEntity(f.entity) instanceof LivingEntity actor)
                    NightWolf.clientShape(actor, false);
                continue;
            }
            // Reapplies the shape every tick so it holds after the entity is reloaded.
            if (
                    mc.level.getEntity(f.entity) instanceof LivingEntity actor && actor.getUUID().equals(f.uuid))
                NightWolf.clientShape(actor, f.active);
        }
    }

    public static boolean wolf() {
        LocalPlayer p = Minecraft.getInstance().player;
        Form f = p == null
                ? null
                : FORMS.get(p.getUUID());
        return f != null && f.active;
    }

    /**
     * Returns a domain that is unexpired, with the camera within 12 blocks of its centre
     * vertically and within radius horizontally, and not within 4 blocks of any breach (16 is 4
     * squared). E.g. radius 20, camera 15 blocks away horizontally and 5 vertically, no breach
     * near: inside. With overlapping domains the HashMap order decides which is returned.
     */
    private static Domain inside() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        Vec3 at = mc.gameRenderer.mainCamera().position();
        for (Domain d : DOMAINS.values())
            if (d.until >= mc.level.getGameTime()
                    && Math.abs(at.y - d.center.y) < 12
                    && at.multiply(1, 0, 1).distanceToSqr(d.center.multiply(1, 0, 1)) < d.radius * d.radius
                    && d.breaches.stream().noneMatch(b -> b.distanceToSqr(at) < 16))
                return d;
        return null;
    }

    /**
     * 0 outside any domain, 0.28 inside one's own domain, 0.82 inside another's.
     */
    public static float darkness() {
        Domain d = inside();
        return d == null
                ? 0
                : d.owner.equals(Minecraft.getInstance().player.getUUID()) ? 0.28F : 0.82F;
    }

    /**
     * Sounds play at 0.55 inside any domain, full volume outside.
     */
    public static float soundVolume() {
        return inside() == null ? 1 : 0.55F;
    }

    /**
     * The owner sees fog from 10 to 40 blocks, anyone else from 2 to 15.
     */
    private static void fog(ViewportEvent.RenderFog e) {
        Domain d = inside();
        if (d == null) return;
        boolean owner = d.owner.equals(Minecraft.getInstance().player.getUUID());
        e.setNearPlaneDistance(owner ? 10 : 2);
        e.setFarPlaneDistance(owner ? 40 : 15);
    }

    /**
     * The same dark blue tint applies to owner and others.
     */
    private static void color(ViewportEvent.ComputeFogColor e) {
        if (inside() == null) return;
        e.setRed(0.025F);
        e.setGreen(0.045F);
        e.setBlue(0.11F);
    }

    /**
     * Returns true when the click was consumed. Commands go out only on action 1, but the event is
     * cancelled for every action of a handled button so the game never sees that click.
     */
    static boolean mouse(InputEvent.MouseButton.Pre e, String selected) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return false;
        // In wolf form, left click claws; right click leaps while sneaking and howls otherwise.
        if (wolf() && (e.getButton() == 0 || e.getButton() == 1)) {
            if (e.getAction() == 1)
                NightwatcherNetwork.command("", e.getButton() == 0 ? "claw" : mc.options.keyShift.isDown() ? "leap" : "howl", "");
            e.setCanceled(true);
            return true;
        }
        Domain d = DOMAINS.get(mc.player.getUUID());
        // Right click with the night domain ability selected, own domain in mode 2 and not
        // sneaking sends mark.
        if (e.getButton() == 1 && selected.equals("darkness_4_night_domain") && d != null && d.mode == 2 && !mc.options.keyShift.isDown()) {
            if (e.getAction() == 1) NightwatcherNetwork.command("", "mark", "");
            e.setCanceled(true);
            return true;
        }
        // Sneak plus left click sends inspect but returns false without cancelling, so the normal
        // click still proceeds.
        if (e.getButton() != 0 || !mc.options.keyShift.isDown()) return false;
        if (e.getAction() == 1) NightwatcherNetwork.command("", "inspect", "");
        return false;
    }

    /**
     * Requires the entity id to match as well as the UUID, and stores null otherwise, so a reused
     * render state carries no earlier entity's data.
     */
    private static void modifiers(RegisterRenderStateModifiersEvent e) {
        e.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (actor, state) -> {
                    Form f = FORMS.get(actor.getUUID());
                    state.setRenderData(FORM, f != null && f.entity == actor.getId() ? f : null);
                    Veil v = VEILS.get(actor.getUUID());
                    state.setRenderData(VEIL, v != null && v.entity == actor.getId() ? v : null);
                });
    }

    private static void render(RenderLivingEvent.Pre<?, ?, ?> e) {
        LivingEntityRenderState s =
                e.getRenderState();
        Form f = s.getRenderData(FORM);
        Veil v = s.getRenderData(VEIL);
        // Only a form or a kind-1 veil is drawn here; any other case leaves the normal renderer
        // alone.
        if (wolf == null || s.isInvisibleToPlayer || (f == null && (v == null || v.kind != 1))) return;
        if (f != null && f.uuid.equals(Minecraft.getInstance().player.getUUID())) selfSubmissions++;
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        try {
            if (f != null) {
                // Active gives 1; revert shrinks from 1 to 0 over 20 ticks, e.g. 10 ticks left
                // gives 0.5; other phases use progress with a floor of 0.15.
                float scale = f.active ? 1 : f.phase.equals("revert") ? Math.clamp((f.until - Minecraft.getInstance().level.getGameTime()) / 20F, 0, 1) : Math.max(0.15F, f.progress);
                pose.rotateDegrees(Axis.YP, 180 - s.bodyRot);
                // Negative x and y flip the model into entity-model orientation, with 0.86 as the
                // overall size factor.
                pose.scale(-scale * 0.86F, -scale * 0.86F, scale * 0.86F);
                wolf.phase =
                        f.phase;
                e.getSubmitNodeCollector()
                        .submitModel(
                                wolf,
                                s,
                                pose,
                                RenderTypes.entityCutout(skin("night_wolf")),
                                s.lightCoords,
                                LivingEntityRenderer.getOverlayCoords(s, 0.0F),
                                0xFFFFFFFF,
                                null,
                                s.outlineColor);
                // Second pass with the eyes render type and full-bright light 0xF000F0 for the
                // glow texture.
                e.getSubmitNodeCollector()
                        .submitModel(wolf, s, pose, RenderTypes.eyes(skin("night_wolf_glow")), 0xF000F0, LivingEntityRenderer.getOverlayCoords(s, 0), 0xFFFFFFFF, null, s.outlineColor);
            } else {
                pose.rotateDegrees(Axis.YP, 180 - s.bodyRot);
                // The veil is drawn at unit scale with alpha 0xEE and no outline.
                pose.scale(-1, -1, 1);
                e.getSubmitNodeCollector()
                        .submitModel(
                                veil,
                                s,
                                pose,
                                RenderTypes.entityTranslucent(skin("night_veil")),
                                s.lightCoords,
                                LivingEntityRenderer.getOverlayCoords(s, 0.0F),
                                0xEEFFFFFF,
                                null,
                                0);
            }
        } finally {
            // In finally so the pose stack stays balanced if a submission throws.
            pose.popPose();
        }
        // The normal model is hidden for a veil alone, an active form, or progress above 0.5;
        // otherwise it still draws beneath the wolf.
        if (
                f == null || f.active || f.progress > 0.5)
            e.setCanceled(true);
    }

    /**
     * Hides the first-person hand while the local player is in wolf form.
     */
    private static void hand(RenderHandEvent e) {
        if (wolf()) e.setCanceled(true);
    }

    /**
     * Draws a 32-pixel panel 92 pixels above the bottom with 8-pixel side margins; wolf controls
     * take priority over domain controls.
     */
    private static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() != null || mc.player == null) return;
        Domain d = DOMAINS.get(mc.player.getUUID());
        if (!wolf() && d == null) return;
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int y = g.guiHeight() - 92;
        g.fill(8, y, g.guiWidth() - 8, y + 32, 0xd9101429);
        g.textWithWordWrap(
                mc.font, NightwatcherScreen.tr(wolf() ? "wolf_controls" : "domain_controls"), 16, y + 7, g.guiWidth() - 32, 0xffc6dbfa);
    }

    private NightwatcherClient() {}
}
