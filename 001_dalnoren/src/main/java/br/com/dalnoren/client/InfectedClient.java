/*
 * Mirrors a server-run takeover on the client. Incoming JSON snapshots go through receive, which
 * stores them, records the game time, and either stops control or marks a host as pending until
 * resolve finds the matching living entity and puts the camera on it. Each client tick resends
 * movement flags and view angles, and ends control when the host is gone, the window loses focus,
 * or no snapshot has arrived for over 60 ticks. The key and mouse handlers turn hotbar keys, page
 * keys and clicks into skill, attack, list and exit actions, and an aim queued by aimCommand waits
 * for a click. beforeHud and afterHud move the camera to the player while the HUD draws and then
 * back, and afterHud paints the status panel and skill hotbar from the latest snapshot.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.InfectedNetwork;
import br.com.dalnoren.revamp.UndyingNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side presentation of a parasitic takeover.
 *
 * <p>The camera follows the host while movement, skills and attacks are
 * relayed to the server.
 */
public final class InfectedClient {
    /** Key held for the sustained feathered-serpent skill; Integer.MIN_VALUE means none. */
    private static int undyingHeldKey = Integer.MIN_VALUE;

    /**
     * Counts ticks while the feathered-serpent key is held; only its value modulo 10 is used, so a
     * "hold" is sent every tenth tick.
     */
    private static int undyingTicks;
    /**
     * The flat index is page * 9 + selected, so page 1, slot 2 gives index 11; an index past the
     * end of the list yields an empty string.
     */
    public static String selectedSkill() {
        int at = page * 9 + selected;
        return at < skills().size() ? skills().get(at).getAsJsonObject().get("id").getAsString() : "";
    }

    /**
     * A deferred action that waits for a mouse click; until is the game time after which tick
     * discards it.
     */
    private record Aim(String action, String argument, int flags, long until) {
    }

    private static Aim aiming;

    /**
     * The latest snapshot, replaced wholesale by each receive; it starts empty, so skills() is
     * empty until the first packet.
     */
    private static JsonObject data = new JsonObject();
    /**
     * Game time of the last snapshot, used both for the 60-tick staleness checks and to age
     * cooldowns between snapshots.
     */
    private static long received;
    private static int page;
    private static int selected;
    private static LivingEntity host;
    /**
     * Camera type saved on first activation and restored by stop.
     */
    private static CameraType prior;
    /**
     * True between beforeHud and the point where the camera is handed back to the host.
     */
    private static boolean hud;
    /**
     * Set while the snapshot says active but the host entity has not yet been found in the client
     * level.
     */
    private static boolean pending;

    /**
     * Routes incoming takeover packets to receive and outgoing actions to the server, then hooks
     * the tick and both HUD phases.
     */
    public static void register() {
        InfectedNetwork.receiver(InfectedClient::receive);
        InfectedNetwork.sender(packet -> ClientPacketDistributor.sendToServer(packet));
        NeoForge.EVENT_BUS.addListener(InfectedClient::tick);
        NeoForge.EVENT_BUS.addListener(InfectedClient::beforeHud);
        NeoForge.EVENT_BUS.addListener(InfectedClient::afterHud);
    }

    /**
     * Returns the live object, so callers see later snapshots only by calling again.
     */
    static JsonObject data() {
        return data;
    }

    static JsonArray skills() {
        return data.has("skills") ? data.getAsJsonArray("skills") : new JsonArray();
    }

    /**
     * Counts the pending state as active so input is captured even before the host entity
     * resolves.
     */
    public static boolean active() {
        return host != null || pending;
    }

    private static void receive(String json) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Read before the snapshot is replaced so the first activating snapshot can be told apart
        // from later ones.
        boolean wasActive = active();
        try {
            data = JsonParser.parseString(json).getAsJsonObject();
            received = mc.level.getGameTime();
            if (!data.get("active").getAsBoolean()) {
                stop();
            } else {
                // Only the first activating snapshot saves the camera type and resets the page.
                if (!wasActive) {
                    prior = mc.options.getCameraType();
                    page = 0;
                }
                // A different host UUID drops the old host and returns the camera to the player,
                // so resolve binds the new one.
                if (host != null && !host.getUUID().toString().equals(data.get("uuid").getAsString())) {
                    host = null;
                    mc.setCameraEntity(mc.player);
                    page = 0;
                }
                // Every active snapshot re-runs resolve, which also re-applies first person and
                // the host camera.
                pending = true;
                resolve();
            }
            // An open body profile screen takes precedence: it is refreshed and the takeover
            // screen is neither opened nor closed.
            if (mc.gui.screen() instanceof BodyProfileScreen profile) {
                profile.refresh();
                return;
            }
            if (data.get("open").getAsBoolean()) {
                if (mc.gui.screen() instanceof InfectedScreen screen) screen.refresh();
                else mc.gui.setScreen(new InfectedScreen());
            } else if (mc.gui.screen() instanceof InfectedScreen screen) {
                // Without the open flag, a takeover screen is closed only on the snapshot that
                // first activates control; otherwise it is just refreshed.
                if (active() && !wasActive) mc.gui.setScreen(null);
                else screen.refresh();
            }
        } catch (RuntimeException malformed) {
            // Any parse error or missing field, which surfaces as a runtime exception, ends
            // control locally.
            stop();
        }
    }

    /**
     * Looks the entity up by network id and also demands a UUID match, so an entity that merely
     * holds that id is not taken.
     */
    private static void resolve() {
        Minecraft mc = Minecraft.getInstance();
        if (!pending || mc.level == null) return;
        Entity entity = mc.level.getEntity(data.get("entity").getAsInt());
        if (entity instanceof LivingEntity living
                && living.getUUID().toString().equals(data.get("uuid").getAsString())) {
            host = living;
            pending = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.setCameraEntity(host);
            // Copying the host's rotation onto the player first keeps the next tick, which copies
            // the player's rotation onto the host, from snapping the host's view.
            if (mc.player != null) {
                mc.player.setYRot(host.getYRot());
                mc.player.setXRot(host.getXRot());
            }
        }
    }

    private static void stop() {
        // Always sends "release", even when no key was held.
        undyingHeldKey = Integer.MIN_VALUE;
        UndyingNetwork.command("", "release", "");
        Minecraft mc = Minecraft.getInstance();
        // The camera is returned to the player only if it still points at the host.
        if (host != null && mc.getCameraEntity() == host) mc.setCameraEntity(mc.player);
        if (prior != null) mc.options.setCameraType(prior);
        host = null;
        prior = null;
        page = 0;
        hud = false;
        pending = false;
    }

    private static void send(String action, String arg, int flags) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Every action carries the player's yaw and a pitch clamped to -90..90; nothing is sent
        // without a local player.
        if (p != null)
            InfectedNetwork.action(action, arg, flags, p.getYRot(), Math.clamp(p.getXRot(), -90F, 90F));
    }

    static void command(String action, String arg) {
        send(action, arg, 0);
    }

    static void command(String action, String arg, int flags) {
        send(action, arg, flags);
    }

    static void aimCommand(String action, String argument, int flags) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // The aim expires 200 game ticks from now; closing the screen lets the next click reach
        // mouse().
        aiming = new Aim(action, argument, flags, mc.level.getGameTime() + 200L);
        mc.gui.setScreen(null);
    }

    private static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // A pending aim is dropped on a missing level or player, death, an unfocused window or
        // expiry.
        if (aiming != null && (mc.level == null || mc.player == null
                || !mc.player.isAlive() || !mc.isWindowActive()
                || mc.level.getGameTime() > aiming.until)) aiming = null;
        if (pending) {
            // An unresolved host times out 60 ticks after the last snapshot; until then a
            // zero-flag move keeps reporting the view angles.
            if (mc.player == null || mc.level == null || mc.level.getGameTime() - received > 60L) {
                stop();
                return;
            }
            resolve();
            if (host == null) {
                send("move", "", 0);
                return;
            }
        }
        if (host == null) return;

        // Changing level, dying, losing the host or going stale ends control locally without
        // telling the server.
        if (mc.level != host.level() || mc.player == null || !mc.player.isAlive() || !host.isAlive()
                || mc.level.getGameTime() - received > 60L) {
            stop();
            return;
        }

        // Focus loss or pause sends "exit" first, so the server ends the takeover as well.
        if (!mc.isWindowActive() || mc.isPaused()) {
            send("exit", "", 0);
            stop();
            return;
        }

        // Restores the host camera if afterHud did not hand it back this frame.
        if (hud) {
            mc.setCameraEntity(host);
            hud = false;
        }
        // While observing, the host's rotation is left as the server sets it.
        if (!data.has("observing") || !data.get("observing").getAsBoolean()) {
            host.setYRot(mc.player.getYRot());
            host.setXRot(mc.player.getXRot());
        }
        // Bitmask of held movement keys, for example forward plus jump is 1 | 16 = 17; all zero
        // while any screen is open.
        int flags = mc.gui.screen() == null
                ? (mc.options.keyUp.isDown() ? 1 : 0) | (mc.options.keyDown.isDown() ? 2 : 0)
                | (mc.options.keyLeft.isDown() ? 4 : 0) | (mc.options.keyRight.isDown() ? 8 : 0)
                | (mc.options.keyJump.isDown() ? 16 : 0) | (mc.options.keyShift.isDown() ? 32 : 0) : 0;
        send("move", "", flags);
        if (undyingHeldKey != Integer.MIN_VALUE) {
            // Opening a screen while the serpent skill is held releases it.
            if (mc.gui.screen() != null) {
                undyingHeldKey = Integer.MIN_VALUE;
                UndyingNetwork.command("", "release", "");
            } else if (++undyingTicks % 10 == 0) UndyingNetwork.command("", "hold", "");
        }
    }

    /** Returns true when the key is consumed by the host's control scheme. */
    public static boolean key(InputEvent.Key event) {
        // Checked first, whatever the active state or screen, so a release is never missed after
        // the skill was started.
        if (event.getAction() == GLFW.GLFW_RELEASE && event.getKey() == undyingHeldKey) {
            undyingHeldKey = Integer.MIN_VALUE;
            UndyingNetwork.command("", "release", "");
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        // Key code 41 pressed while aiming cancels the aim and is consumed.
        if (aiming != null && event.getKey() == 41
                && event.getAction() == GLFW.GLFW_PRESS) {
            aiming = null;
            return true;
        }
        if (!active() || mc.gui.screen() != null) return false;
        // A non-negative slot means a hotbar key; draining clicks and clearing the held state of
        // every hotbar mapping keeps vanilla slot selection from seeing the press.
        int slot = HotbarInput.slot(mc.options.keyHotbarSlots, event.getKeyEvent());
        if (slot >= 0) {
            for (KeyMapping k : mc.options.keyHotbarSlots) {
                while (k.consumeClick()) {
                }
                k.setDown(false);
            }
            // Only a press selects and fires; repeats and releases are consumed without action.
            if (event.getAction() == GLFW.GLFW_PRESS) {
                selected = slot;
                int at = page * 9 + slot;
                if (at < skills().size()) {
                    String id = skills().get(at).getAsJsonObject().get("id").getAsString();
                    // Remembers which key started the serpent skill so its release can be matched.
                    if (id.equals("death_4_feathered_serpent")) undyingHeldKey = event.getKey();
                    send("skill", id, 0);
                }
            }
            return true;
        }
        // Keys 47 and 48 page back and forward with wrap-around; the page count is ceil(size / 9),
        // at least 1, so 20 skills give 3 pages and paging back from page 0 lands on page 2.
        if (event.getKey() == 47 || event.getKey() == 48) {
            if (event.getAction() == GLFW.GLFW_PRESS) page = Math.floorMod(
                    page + (event.getKey() == 47 ? -1 : 1),
                    Math.max(1, (skills().size() + 8) / 9));
            return true;
        }
        // Keys 41 and 42 exit on press; both press and release are consumed.
        if (event.getKey() == 41 || event.getKey() == 42) {
            if (event.getAction() == GLFW.GLFW_PRESS) {
                send("exit", "", 0);
                stop();
            }
            return true;
        }
        return false;
    }

    /** Returns true to keep Minecraft from interpreting a host-control mouse action. */
    public static boolean mouse(InputEvent.MouseButton.Pre event) {
        if (Minecraft.getInstance().gui.screen() != null) return false;
        // While aiming, a left click cancels and a right click sends the stored action with
        // current angles; both buttons are consumed on press and release.
        if (aiming != null && (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                || event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
            if (event.getAction() == GLFW.GLFW_PRESS) {
                Aim request = aiming;
                aiming = null;
                if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) send(request.action, request.argument,
                        request.flags);
            }
            event.setCanceled(true);
            return true;
        }
        if (!active()) {
            Minecraft mc = Minecraft.getInstance();
            ClientSnapshot state = LotmClient.state();
            // Since && binds tighter than ||, this reads as sequence at most 5 on the fool pathway
            // or at most 4 on the error pathway, with sneak held.
            if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && mc.player != null
                    && mc.options.keyShift.isDown() && (state.sequence <= 5
                    && state.pathway.equals(Catalog.INSTANCE.pathway("fool").name())
                    || state.sequence <= 4 && state.pathway.equals(Catalog.INSTANCE.pathway("error").name()))) {
                if (event.getAction() == GLFW.GLFW_PRESS) send("list", "", 0);
                event.setCanceled(true);
                return true;
            }
            return false;
        }
        // Other mouse buttons pass through to the game.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT && event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT)
            return false;
        // Left press attacks, right press lists; releases are cancelled too so the game never sees
        // half a click.
        if (event.getAction() == GLFW.GLFW_PRESS) {
            if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) send("attack", "", 0);
            else send("list", "", 0);
        }
        event.setCanceled(true);
        return true;
    }

    private static void beforeHud(RenderGuiEvent.Pre event) {
        if (host == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Draw the HUD as the player; afterHud switches the camera back to the host.
        hud = true;
        mc.setCameraEntity(mc.player);
    }

    private static void afterHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The aim prompt is drawn even without a host; when active it sits at y 91, just below the
        // host panel that ends at y 83.
        if (aiming != null && mc.gui.screen() == null && !mc.gui.hud.isHidden()) {
            GuiGraphicsExtractor aimGraphics = event.getGuiGraphics();
            int aimWidth = Math.min(460, aimGraphics.guiWidth() - 16);
            int aimX = (aimGraphics.guiWidth() - aimWidth) / 2;
            int aimY = active() ? 91 : 8;
            aimGraphics.fill(aimX, aimY, aimX + aimWidth, aimY + 34, 0xE9090A12);
            aimGraphics.textWithWordWrap(mc.font, Component.translatable("lotm.bizarro.aim_prompt"),
                    aimX + 8, aimY + 6, aimWidth - 16, 0xFF9ED8CD);
        }
        if (host == null) return;
        if (hud) {
            mc.setCameraEntity(host);
            hud = false;
        }
        if (mc.gui.screen() != null || mc.gui.hud.isHidden()) return;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        // Panel width is capped at 390 and otherwise leaves 8 pixels each side.
        int width = Math.min(390, g.guiWidth() - 16);
        int x = (g.guiWidth() - width) / 2;
        g.fill(x, 6, x + width, 83, 0xE9090A12);
        g.fill(x, 6, x + width, 7, 0xFFD3B47C);
        g.text(mc.font, Component.translatable("lotm.infected.hud",
                Math.round(host.getHealth()), Math.round(host.getMaxHealth()),
                Math.round(data.get("sp").getAsDouble())), x + 8, 12, 0xFFF0E5CF, false);
        g.text(mc.font, Component.translatable("lotm.infected.controls",
                page + 1, Math.max(1, (skills().size() + 8) / 9)), x + 8, 28, 0xFFB7B8AE, false);
        int chosen = page * 9 + selected;
        if (chosen < skills().size()) {
            JsonObject chosenSkill = skills().get(chosen).getAsJsonObject();
            // A non-empty denial paints the label red and appends the translated reason.
            String denial = chosenSkill.has("denial") ? chosenSkill.get("denial").getAsString() : "";
            MutableComponent label = L10n.component(chosenSkill.get("name").getAsString());
            if (!denial.isEmpty())
                label.append(": ").append(Component.translatable("lotm.bodies.denial." + denial));
            g.text(mc.font, mc.font.plainSubstrByWidth(label.getString(), width - 16),
                    x + 8, 42, denial.isEmpty() ? 0xFFD3B47C : 0xFFFF8888, false);
        }
        if (data.has("currentBody"))
            g.text(mc.font, mc.font.plainSubstrByWidth(BodyProfileScreen.tr("current").append(": ")
                            .append(BodyProfileScreen.identity(
                            data.getAsJsonObject("currentBody"))).getString(), width - 16),
                    x + 8, 56, 0xFF9ED8CD, false);
        if (data.has("trueBody"))
            g.text(mc.font, mc.font.plainSubstrByWidth(BodyProfileScreen.tr("true").append(": ")
                            .append(BodyProfileScreen.identity(
                            data.getAsJsonObject("trueBody"))).getString(), width - 16),
                    x + 8, 69, 0xFFB7B8AE, false);

        AbilityHud.Layout at = AbilityHud.layout(g.guiWidth(), g.guiHeight());
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/hotbar"),
                at.x(), at.y(), 182, 22);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/hotbar_selection"),
                at.selectionX(selected), at.selectionY(), 24, 23);
        for (int i = 0; i < 9; i++) {
            int index = page * 9 + i;
            if (index >= skills().size()) continue;
            JsonObject row = skills().get(index).getAsJsonObject();
            int xx = at.iconX(i);
            int yy = at.iconY();
            SkillIconArt.paint(row.get("id").getAsString(), xx, yy, g::fill);
            if (row.has("denial") && !row.get("denial").getAsString().isEmpty())
                g.fill(xx, yy, xx + 16, yy + 16, 0x88401010);
            // Ages the server's remaining ticks by the ticks elapsed since the snapshot, for
            // example 100 remaining after 30 ticks gives 70.
            int remaining = Math.max(0, row.get("remaining").getAsInt()
                    - (int) (mc.level.getGameTime() - received));
            if (remaining > 0) {
                // The dark overlay covers the lower remaining/cooldown share of the icon: 70 of
                // 140 gives ratio 0.5, start 8, the lower half; the max(1) avoids division by
                // zero.
                int start = (int) Math.floor(16 * (1 - Math.clamp(
                        (double) remaining / Math.max(1, row.get("cooldown").getAsInt()), 0, 1)));
                g.fill(xx, yy + start, xx + 16, yy + 16, 0xA0080A10);
            }
            String cost = Long.toString((long) Math.ceil(row.get("cost").getAsDouble()));
            // Seconds rounded up, so 70 ticks show as (70 + 19) / 20 = 4.
            String cool = Long.toString((remaining + 19) / 20);
            HotbarNumbers.paint(cost, xx, yy + 12, 0xFF8EE8FF, g::fill);
            // The cooldown is right-aligned at the icon's top edge while the cost sits at its
            // bottom.
            if (remaining > 0) HotbarNumbers.paint(cool,
                    xx + 16 - HotbarNumbers.width(cool), yy - 1, 0xFFFFCD75, g::fill);
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private InfectedClient() {
    }
}
