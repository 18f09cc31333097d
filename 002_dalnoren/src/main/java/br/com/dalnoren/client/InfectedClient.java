/*
 * Keeps the client-side state of a borrowed creature that the server controls, and drives its
 * camera, input and overlay. Each JSON snapshot from InfectedNetwork replaces `data` and stamps
 * `received`; when the snapshot is active and names a living entity whose UUID matches, the camera
 * moves to that `host`. Every client tick then mirrors the player's rotation onto the host and
 * sends movement bits, stopping locally when snapshots go stale or the player or host dies. Key
 * and mouse handlers turn hotbar and mouse presses into skill, attack and list actions, while the
 * HUD events briefly hand the camera back to the player and draw the skill overlay.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.revamp.InfectedNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** Client state, local movement intent, camera handoff, and overlay for a borrowed creature. */
public final class InfectedClient {

    /**
     * Last parsed server snapshot, replaced whole by each receive; it starts empty so skills() has
     * something to read before any message arrives.
     */
    private static JsonObject data = new JsonObject();
    /**
     * Game time of the last snapshot; tick uses it for the 60-tick staleness timeout and afterHud
     * uses it to count cooldowns down locally between snapshots.
     */
    private static long received;
    private static int page;
    private static int selected;
    private static LivingEntity host;
    /**
     * Camera type the player had before attaching, restored by stop; null when nothing is saved.
     */
    private static CameraType prior;
    /**
     * True between beforeHud and afterHud, while the camera points at the player; tick also clears
     * it in case no Post event restored the host.
     */
    private static boolean hud;

    /**
     * Only tick and the two HUD handlers are registered here; key and mouse must be called by
     * whoever receives input events, and their boolean result says whether the input was consumed.
     */
    public static void register() {
        InfectedNetwork.receiver(InfectedClient::receive);
        InfectedNetwork.sender(payload -> ClientPacketDistributor.sendToServer(payload));
        NeoForge.EVENT_BUS.addListener(InfectedClient::tick);
        NeoForge.EVENT_BUS.addListener(InfectedClient::beforeHud);
        NeoForge.EVENT_BUS.addListener(InfectedClient::afterHud);
    }

    static JsonObject data() { return data; }
    /**
     * A snapshot without "skills" yields a fresh empty array, so all page and slot math sees size
     * 0.
     */
    static JsonArray skills() { return data.has("skills") ? data.getAsJsonArray("skills") : new JsonArray(); }
    public static boolean active() { return host != null; }

    /**
     * Snapshots arriving with no player or level are dropped. Any RuntimeException, such as bad
     * JSON or a missing field whose null value is then dereferenced, detaches through stop instead
     * of leaving half-applied state.
     */
    private static void receive(String json) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        try {
            data = JsonParser.parseString(json).getAsJsonObject();
            // Stamped before anything else, so even an inactive snapshot resets the timeout clock.
            received = mc.level.getGameTime();
            if (!data.get("active").getAsBoolean()) stop();
            else {
                var e = mc.level.getEntity(data.get("entity").getAsInt());
                // The id is only trusted when the UUID also matches, so a reused numeric id on the
                // client cannot attach the camera to an unrelated entity.
                if (e instanceof LivingEntity living
                    && living.getUUID().toString().equals(data.get("uuid").getAsString())) {
                    // The camera type is captured only on the first attach; later snapshots would
                    // otherwise save FIRST_PERSON over the player's own setting.
                    if (host == null) {
                        prior = mc.options.getCameraType();
                        page = 0;
                    }
                    host = living;
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    mc.setCameraEntity(host);
                }
            }
            // A fresh "open" refreshes an existing chooser so it keeps its page and selection.
            // Without "open", the chooser is closed only once a body is active.
            if (data.get("open").getAsBoolean()) {
                if (mc.gui.screen() instanceof InfectedScreen s) s.refresh();
                else mc.gui.setScreen(new InfectedScreen());
            } else if (active() && mc.gui.screen() instanceof InfectedScreen) {
                mc.gui.setScreen(null);
            }
        } catch (RuntimeException malformed) { stop(); }
    }

    private static void stop() {
        var mc = Minecraft.getInstance();
        // The camera goes back to the player only if it still points at the host, so a camera
        // changed by other code is left alone. The rest of stop just resets fields, so it can run
        // when already inactive.
        if (host != null && mc.getCameraEntity() == host) mc.setCameraEntity(mc.player);
        if (prior != null) mc.options.setCameraType(prior);
        host = null;
        prior = null;
        page = 0;
        hud = false;
    }

    private static void send(String action, String arg, int flags) {
        var p = Minecraft.getInstance().player;
        // Pitch is clamped to [-90, 90] before sending; yaw is sent unchanged.
        if (p != null) InfectedNetwork.action(action, arg, flags, p.getYRot(), Math.clamp(p.getXRot(), -90.0F, 90.0F));
    }

    static void command(String action, String arg) { send(action, arg, 0); }

    /**
     * Order matters: timeouts and deaths stop silently, loss of focus or pause also sends "exit",
     * and only then are rotation and movement sent. A move is sent every active tick, even with no
     * keys held.
     */
    private static void tick(ClientTickEvent.Pre event) {
        if (host == null) return;
        var mc = Minecraft.getInstance();
        if (mc.level != host.level() || mc.player == null || !mc.player.isAlive() || !host.isAlive()
            || mc.level.getGameTime() - received > 60L) { stop(); return; }
        if (!mc.isWindowActive() || mc.isPaused()) {
            send("exit", "", 0);
            stop();
            return;
        }
        if (hud) {
            mc.setCameraEntity(host);
            hud = false;
        }
        host.setYRot(mc.player.getYRot());
        host.setXRot(mc.player.getXRot());
        // Bits are up 1, down 2, left 4, right 8, jump 16, so forward plus jump sends 17. With any
        // screen open the flags are 0, so typing into it does not move the host.
        int flags = mc.gui.screen() == null ? (mc.options.keyUp.isDown() ? 1 : 0)
            | (mc.options.keyDown.isDown() ? 2 : 0) | (mc.options.keyLeft.isDown() ? 4 : 0)
            | (mc.options.keyRight.isDown() ? 8 : 0) | (mc.options.keyJump.isDown() ? 16 : 0) : 0;
        send("move", "", flags);
    }

    /**
     * Returns true when the key was consumed; it does nothing while inactive or while a screen is
     * open.
     */
    public static boolean key(InputEvent.Key event) {
        var mc = Minecraft.getInstance();
        if (!active() || mc.gui.screen() != null) return false;
        int slot = HotbarInput.slot(mc.options.keyHotbarSlots, event.getKeyEvent());
        if (slot >= 0) {
            // Queued clicks are drained and every hotbar mapping is released, so the press is not
            // also handled as a normal hotbar change.
            for (KeyMapping k : mc.options.keyHotbarSlots) {
                while (k.consumeClick()) {
                }
                k.setDown(false);
            }
            if (event.getAction() == InputConstants.PRESS) {
                selected = slot;
                // Slots index into the current page: page 1, slot 2 gives skill 11. The highlight
                // moves even when the slot is empty, but a request is sent only for an existing
                // skill.
                int at = page * 9 + slot;
                if (at < skills().size()) send("skill", skills().get(at).getAsJsonObject().get("id").getAsString(), 0);
            }
            return true;
        }
        // Page keys cycle the skill hotbar page
        if (event.getKey() == 47 || event.getKey() == 48) {
            // The page count is the skill count divided by 9, rounded up, with a minimum of 1;
            // with 10 skills there are 2 pages, and floorMod wraps page 0 backwards to page 1.
            // Releases are consumed too.
            if (event.getAction() == InputConstants.PRESS)
                page = Math.floorMod(page + (event.getKey() == 47 ? -1 : 1),
                    Math.max(1, (skills().size() + 8) / 9));
            return true;
        }
        // Exit keys leave the borrowed body
        if (event.getKey() == 41 || event.getKey() == 42) {
            // The local stop happens at once, without waiting for the server to confirm the exit.
            if (event.getAction() == InputConstants.PRESS) { send("exit", "", 0); stop(); }
            return true;
        }
        return false;
    }

    /**
     * Left press sends "attack" and right press sends "list". Both press and release of those
     * buttons are cancelled, and other buttons pass through.
     */
    public static boolean mouse(InputEvent.MouseButton.Pre event) {
        if (!active() || Minecraft.getInstance().gui.screen() != null) return false;
        if (event.getButton() != InputConstants.MOUSE_BUTTON_LEFT
            && event.getButton() != InputConstants.MOUSE_BUTTON_RIGHT) return false;
        if (event.getAction() == InputConstants.PRESS)
            send(event.getButton() == InputConstants.MOUSE_BUTTON_LEFT ? "attack" : "list", "", 0);
        event.setCanceled(true);
        return true;
    }

    /** Re-attach the player camera only while vanilla renders the HUD, then restore the borrowed body. */
    private static void beforeHud(RenderGuiEvent.Pre event) {
        if (host == null) return;
        var mc = Minecraft.getInstance();
        // The flag tells afterHud, or the next tick, that the host camera must be put back.
        hud = true;
        mc.setCameraEntity(mc.player);
    }

    private static void afterHud(RenderGuiEvent.Post event) {
        if (host == null) return;
        var mc = Minecraft.getInstance();
        if (hud) {
            mc.setCameraEntity(host);
            hud = false;
        }
        // The camera is restored before this early return, so hiding the HUD or opening a screen
        // never leaves the player camera attached.
        if (mc.gui.screen() != null || mc.gui.hud.isHidden()) return;

        var g = event.getGuiGraphics();
        // The panel is at most 390 wide and keeps an 8-pixel margin on each side of narrow
        // screens.
        int width = Math.min(390, g.guiWidth() - 16);
        int x = (g.guiWidth() - width) / 2;
        g.fill(x, 6, x + width, 57, 0xE9090A12);
        g.fill(x, 6, x + width, 7, 0xFFD3B47C);
        g.text(mc.font, Component.translatable("lotm.infected.hud",
            Math.round(host.getHealth()), Math.round(host.getMaxHealth()),
            Math.round(data.get("sp").getAsDouble())), x + 8, 12, 0xFFF0E5CF, false);
        g.text(mc.font, Component.translatable("lotm.infected.controls",
            page + 1, Math.max(1, (skills().size() + 8) / 9)), x + 8, 28, 0xFFB7B8AE, false);
        // selected is a slot, not a skill index; after paging it can point past the last skill,
        // and then the name line is skipped.
        int chosen = page * 9 + selected;
        if (chosen < skills().size()) {
            g.text(mc.font, mc.font.plainSubstrByWidth(L10n.string(
                    skills().get(chosen).getAsJsonObject().get("name").getAsString()), width - 16),
                x + 8, 42, 0xFFD3B47C, false);
        }

        var at = AbilityHud.layout(g.guiWidth(), g.guiHeight());
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/hotbar"),
            at.x(), at.y(), 182, 22);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/hotbar_selection"),
            at.selectionX(selected), at.selectionY(), 24, 23);
        for (int i = 0; i < 9; i++) {
            int index = page * 9 + i;
            if (index >= skills().size()) continue;
            var row = skills().get(index).getAsJsonObject();
            int xx = at.iconX(i);
            int yy = at.iconY();
            SkillIconArt.paint(row.get("id").getAsString(), xx, yy, g::fill);
            // Cooldowns run down from the snapshot: remaining 100 seen 30 ticks after the snapshot
            // shows 70.
            int remaining = Math.max(0,
                row.get("remaining").getAsInt() - (int) (mc.level.getGameTime() - received));
            if (remaining > 0) {
                // Shading starts lower as the cooldown runs out: cooldown 100 and remaining 70
                // give floor(16 × 0.3) = 4, so rows 4 to 15 are shaded. The Math.max guards
                // against a zero cooldown.
                int start = (int) Math.floor(16 * (1 - Math.clamp(
                    remaining / (double) Math.max(1, row.get("cooldown").getAsInt()), 0.0, 1.0)));
                g.fill(xx, yy + start, xx + 16, yy + 16, 0xA0080A10);
            }
            // Cost is rounded up. The cooldown label is in whole seconds of 20 ticks, rounded up,
            // so 70 ticks shows 4.
            String cost = Long.toString((long) Math.ceil(row.get("cost").getAsDouble()));
            String cool = Long.toString((remaining + 19) / 20);
            HotbarNumbers.paint(cost, xx, yy + 12, 0xFF8EE8FF, g::fill);
            if (remaining > 0) HotbarNumbers.paint(cool, xx + 16 - HotbarNumbers.width(cool),
                yy - 1, 0xFFFFCD75, g::fill);
        }
    }

    private InfectedClient() {}
}
