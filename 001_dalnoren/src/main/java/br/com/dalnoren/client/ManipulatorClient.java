/*
 * Client-side controller for a mind-manipulation feature: it receives JSON from ManipulatorNetwork
 * and splits it into two kinds of message. A "form" message records a per-player dragon form in
 * FORMS. Any other message is a full snapshot kept in data; it can start or end camera observation
 * of a host entity and can open, refresh or close ManipulatorScreen. Each client tick expires old
 * forms, retries attaching to a host that has not loaded yet, and ends observation when the
 * session fails. Input handlers turn clicks and keys into commands, and the render handlers draw
 * the dragon model through a render-data key. All state is static and is reset whenever the
 * client's level object changes.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.MindDragonFormModel;
import br.com.dalnoren.revamp.ManipulatorNetwork;
import br.com.dalnoren.revamp.MindDragon;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class ManipulatorClient {
    /**
     * Latest full snapshot, replaced as a whole on each non-form message; ManipulatorScreen reads
     * it to build its widgets.
     */
    private static JsonObject data = new JsonObject();
    private static LivingEntity host;
    private static CameraType prior;
    /**
     * Game time of the last snapshot; tick ends observation once more than 60 ticks pass without a
     * new one.
     */
    private static long received;
    /**
     * Entity id the camera should follow, or -1 for none. observing() is already true while this
     * is set, even before the entity is found, so input and hand hiding apply at once.
     */
    private static int pendingHost = -1;
    private static UUID pendingUuid;
    /**
     * True while the player is choosing a target by clicking in the world; the next left or right
     * click is turned into a command.
     */
    private static boolean aim;

    public static void register(IEventBus bus) {
        ManipulatorNetwork.receiver(ManipulatorClient::receive);
        ManipulatorNetwork.sender(payload -> ClientPacketDistributor.sendToServer(payload));
        bus.addListener(ManipulatorClient::modifiers);
        bus.addListener(ManipulatorClient::layers);
        NeoForge.EVENT_BUS.addListener(ManipulatorClient::tick);
        NeoForge.EVENT_BUS.addListener(ManipulatorClient::render);
        NeoForge.EVENT_BUS.addListener(ManipulatorClient::hand);
        NeoForge.EVENT_BUS.addListener(ManipulatorClient::hud);
    }

    static JsonObject data() { return data; }

    public static boolean observing() { return host != null || pendingHost >= 0; }

    public static boolean dragon() {
        LocalPlayer player = Minecraft.getInstance().player;
        Form form = player == null ? null : FORMS.get(player.getUUID());
        return form != null && form.active;
    }

    static void command(String action, String argument, int intValue) {
        ManipulatorNetwork.command(action, argument, intValue);
    }

    static void aim() { aim = true; Minecraft.getInstance().gui.setScreen(null); }

    /**
     * Same level-change reset as tick, repeated here so a packet that arrives before the next tick
     * is not applied to the old world's state.
     */
    private static void receive(String json) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (world != mc.level) {
            stop();
            FORMS.clear();
            MindDragon.resetClient();
            world = mc.level;
            aim = false;
        }
        // Missing or mistyped fields throw inside this block; the catch ends any observation
        // instead of leaving half-applied state.
        try {
            JsonObject read = JsonParser.parseString(json).getAsJsonObject();
            if (read.has("form")) {
                UUID uuid = UUID.fromString(read.get("uuid").getAsString());
                // A form lasts until game time plus 20 ticks in the "revert" phase and plus 40
                // otherwise. For example, at time 1000 a revert form expires at 1020, so the
                // server must keep resending to keep it alive.
                Form form = new Form(read.get("entity").getAsInt(), uuid, read.get("dragon").getAsBoolean(), read.get("phase").getAsString(), read.get("progress").getAsFloat(), mc.level.getGameTime() + (read.get("phase").getAsString().equals("revert") ? 20 : 40));
                FORMS.put(uuid, form);
                // The shape is only applied when the entity with that id also has the expected
                // UUID, so a reused or stale id is not reshaped.
                if (mc.level.getEntity(form.entity) instanceof LivingEntity living && living.getUUID().equals(uuid)) MindDragon.clientShape(living, form.active);
                return;
            }
            data = read;
            received = mc.level.getGameTime();
            if (read.get("observing").getAsBoolean()) {
                pendingHost = read.get("entity").getAsInt();
                pendingUuid = UUID.fromString(read.get("uuid").getAsString());
                attach();
            } else stop();
            if (read.get("open").getAsBoolean()) {
                aim = false;
                if (mc.gui.screen() instanceof ManipulatorScreen screen) screen.refresh();
                else mc.gui.setScreen(new ManipulatorScreen());
            } else if (mc.gui.screen() instanceof ManipulatorScreen) mc.gui.setScreen(null);
        }
        catch (RuntimeException invalid) { stop(); }
    }

    private static void attach() {
        var mc = Minecraft.getInstance();
        if (pendingHost < 0 || mc.level == null) return;
        Entity entity = mc.level.getEntity(pendingHost);
        if (entity instanceof LivingEntity living && living.getUUID().equals(pendingUuid)) {
            // The original camera type is saved only on the first attach. attach runs every tick,
            // and without this check it would overwrite the saved value with FIRST_PERSON.
            if (prior == null) prior = mc.options.getCameraType();
            host = living;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.setCameraEntity(living);
        }
    }

    private static void stop() {
        var mc = Minecraft.getInstance();
        // Hands the camera back to the local player before the host and pending fields are
        // cleared, because observing() reads them.
        if (observing() && mc.player != null) mc.setCameraEntity(mc.player);
        if (prior != null) mc.options.setCameraType(prior);
        prior = null;
        host = null;
        pendingHost = -1;
        pendingUuid = null;
    }

    private static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            stop();
            FORMS.clear();
            MindDragon.resetClient();
            world = mc.level;
            aim = false;
        }
        if (mc.level == null) return;
        // Iterates over a copy because expired entries are removed from FORMS inside the loop.
        for (Form form : List.copyOf(FORMS.values())) if (form.until < mc.level.getGameTime()) {
            FORMS.remove(form.uuid);
            if (mc.level.getEntity(form.entity) instanceof LivingEntity living) MindDragon.clientShape(living, false);
        }
        attach();
        // Observation ends, and the server is told to return, if the player is missing or dead, no
        // snapshot has arrived for more than 60 ticks, the host died, or the window lost focus.
        if (observing() && (mc.player == null || !mc.player.isAlive() || mc.level.getGameTime() - received > 60 || host != null && !host.isAlive() || !mc.isWindowActive())) {
            command("return", "", 0);
            stop();
        }
        if (host != null) {
            // The camera entity is set again on every tick, and attack and use are forced up so
            // the player's own body does not act while viewing through the host.
            mc.setCameraEntity(host);
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
        }
    }

    public static boolean key(InputEvent.Key event) {
        var mc = Minecraft.getInstance();
        // Key code 41 while aiming cancels the aim, even if a screen is open.
        if (aim && event.getKey() == 41) {
            aim = false;
            command("cancel", "", 0);
            return true;
        }
        // From here on, every key is claimed while observing with no screen open; only key codes
        // 41 and 42 on press end the session.
        if (!observing() || mc.gui.screen() != null) return false;
        if (event.getAction() == GLFW.GLFW_PRESS && (event.getKey() == 41 || event.getKey() == 42)) {
            command("return", "", 0);
            stop();
        }
        // Queued hotbar clicks are drained and the keys released so the player's selected slot
        // cannot change while observing.
        for (KeyMapping k : mc.options.keyHotbarSlots) {
            while (k.consumeClick()) {}
            k.setDown(false);
        }
        return true;
    }

    public static boolean mouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() != null) return false;
        // While aiming, right click confirms and left click cancels. Every mouse button is
        // cancelled, including releases and other buttons, so nothing reaches the world.
        if (aim) {
            if (event.getAction() == GLFW.GLFW_PRESS && (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT || event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
                aim = false;
                command(event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? "confirm" : "cancel", "", 0);
            }
            event.setCanceled(true);
            return true;
        }
        if (observing()) {
            if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && event.getAction() == GLFW.GLFW_PRESS) command("gallery", "", 0);
            event.setCanceled(true);
            return true;
        }
        if (dragon() && (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT || event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
            // Left click is a claw; right click is a roar when sneak is held and breath otherwise.
            // Press sends the command, and both press and release are cancelled.
            if (event.getAction() == GLFW.GLFW_PRESS) command(event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT ? "claw" : Minecraft.getInstance().options.keyShift.isDown() ? "roar" : "breath", "", 0);
            event.setCanceled(true);
            return true;
        }
        return false;
    }

    private static void layers(EntityRenderersEvent.AddLayers event) {
        model = new MindDragonFormModel();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        // The form is attached to the render state only when the entity id matches and the form
        // has not expired, so render never sees a stale form.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {}, (actor, state) -> {
            Form form = FORMS.get(actor.getUUID());
            state.setRenderData(FORM, form != null && form.entity == actor.getId() && form.until > actor.level().getGameTime() ? form : null);
        });
    }

    private static void render(RenderLivingEvent.Pre<?, ?, ?> event) {
        var state = event.getRenderState();
        Form form = state.getRenderData(FORM);
        if (form == null || model == null || state.isInvisibleToPlayer) return;
        if (!form.active && form.progress <= 0) return;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            // Active forms draw at full size. A reverting form shrinks with its remaining ticks,
            // for example 10 ticks left gives 10/20 = 0.5. Other phases use progress but never go
            // below 0.35.
            float scale = form.active
                ? 1.0F
                : form.phase.equals("revert")
                    ? Math.clamp((form.until - Minecraft.getInstance().level.getGameTime()) / 20.0F, 0.0F, 1.0F)
                    : Math.max(.35F, form.progress);
            pose.rotateDegrees(Axis.YP, 180 - state.bodyRot);
            // Negative x and y scale flips the model into the orientation the pose expects;
            // together with the translate it places the model on the entity.
            pose.scale(-scale, -scale, scale);
            pose.translate(0, -1, 0);
            model.phase = form.phase;
            event.getSubmitNodeCollector().submitModel(model, state, pose, RenderTypes.entityCutout(SKIN), state.lightCoords, LivingEntityRenderer.getOverlayCoords(state, 0.0F), -1, null, state.outlineColor);
            // A second pass draws the glow texture with the eyes render type at full brightness
            // 0xF000F0, so the glow ignores world light.
            event.getSubmitNodeCollector().submitModel(model, state, pose, RenderTypes.eyes(Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/mind_dragon_incomplete_glow.png")), 0xF000F0, LivingEntityRenderer.getOverlayCoords(state, 0.0F), -1, null, state.outlineColor);
        } finally { pose.popPose(); }
        // The normal entity render is skipped only when the form is active or past half progress;
        // below that, both the entity and the growing model are drawn.
        if (form.active || form.progress > 0.5) event.setCanceled(true);
    }

    private static void hand(RenderHandEvent event) {
        if (observing() || dragon()) event.setCanceled(true);
    }

    private static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if ((observing() || aim || dragon()) && mc.gui.screen() == null) {
            GuiGraphicsExtractor g = event.getGuiGraphics();
            // When more than one mode applies, observation takes priority over aiming, and aiming
            // over the dragon form, in choosing the controls hint.
            String key = observing() ? "observe_controls" : aim ? "aim_controls" : "dragon_controls";
            g.fill(8, 8, g.guiWidth() - 8, 36, 0xCF11111E);
            g.textWithWordWrap(mc.font, Component.translatable("lotm.manipulator." + key), 16, 15, g.guiWidth()-32, 0xE4DEEE);
        }
    }

    private ManipulatorClient() {}

    private record Form(int entity, UUID uuid, boolean active, String phase, float progress, long until) {}
    private static final Map<UUID, Form> FORMS = new HashMap<>();
    private static Object world;
    private static MindDragonFormModel model;
    private static final ContextKey<Form> FORM = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "mind_dragon_form"));
    private static final Identifier SKIN = Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/mind_dragon_incomplete.png");

}
