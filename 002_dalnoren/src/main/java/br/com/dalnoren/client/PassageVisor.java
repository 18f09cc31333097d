/*
 * Gives the client a view from a point sent by the server by placing an invisible, client-only
 * armor stand there and making it the camera entity, while the player stays where they are. Each
 * network message goes to receive, which opens or refreshes the view. The client tick closes it
 * when messages stop for more than 12 game ticks or the player, level, window focus or open screen
 * changes. Around each HUD render the camera goes back to the player while a dark frame with a
 * title and controls is drawn, and afterHud or the next tick restores the stand. All state is
 * static, and stop resets it.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Visor mágico cliente-local. O mundo continua simulado no servidor; trocamos só a câmera. */
final class PassageVisor {
    /**
     * The stand is created on the first accepted message, and null means the visor is closed, so
     * every handler checks it first.
     */
    private static ArmorStand camera;
    /**
     * Holds the player object seen at opening; tick closes the visor if a different player object
     * replaces it.
     */
    private static Entity body;
    /**
     * Holds the perspective from before opening, which stop restores.
     */
    private static CameraType prior;
    /**
     * Holds the game time of the last accepted message, which tick uses for its timeout.
     */
    private static long received;
    /**
     * True between beforeHud and afterHud while the player is temporarily the camera.
     */
    private static boolean drawingHud;

    static void register() {
        LotmNetwork.setVisorReceiver(PassageVisor::receive);
        NeoForge.EVENT_BUS.addListener(PassageVisor::tick);
        NeoForge.EVENT_BUS.addListener(PassageVisor::beforeHud);
        NeoForge.EVENT_BUS.addListener(PassageVisor::afterHud);
    }

    /**
     * Can be called when nothing is open, because each restore checks camera. The camera entity
     * goes back only if it is still the stand, and the perspective only if it is still first
     * person, so a choice made elsewhere is kept.
     */
    static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (camera != null && mc.getCameraEntity() == camera) mc.setCameraEntity(mc.player);
        if (camera != null && mc.options.getCameraType() == CameraType.FIRST_PERSON && prior != null)
            mc.options.setCameraType(prior);
        camera = null;
        body = null;
        prior = null;
        drawingHud = false;
    }

    private static void receive(LotmNetwork.Visor v) {
        Minecraft mc = Minecraft.getInstance();
        // A closing message always stops the visor, whatever else is true.
        if (!v.open()) { stop(); return; }
        // 81 is 9 squared, so the point must lie within 9 blocks and in a loaded chunk. Any
        // rejected message also closes an open visor.
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || !mc.isWindowActive()
                || !mc.player.isAlive()
                || !v.dimension().equals(mc.level.dimension().identifier().toString())
                || mc.player.position().distanceToSqr(new Vec3(v.x(), v.y(), v.z())) > 81
                || !mc.level.hasChunkAt(BlockPos.containing(v.x(), v.y(), v.z()))) {
            stop();
            return;
        }
        // Only the first message records body and prior, so prior keeps the perspective from
        // before the visor rather than the forced FIRST_PERSON.
        if (camera == null) {
            body = mc.player;
            prior = mc.options.getCameraType();
            camera = new ArmorStand(EntityTypes.ARMOR_STAND, mc.level);
            camera.setInvisible(true);
        }
        // Shifts the stand so its eyes sit at player eye height above the sent y, and forces pitch
        // to 0.
        camera.snapTo(v.x(), v.y() + mc.player.getEyeHeight() - camera.getEyeHeight(), v.z(), v.yaw(), 0);
        received = mc.level.getGameTime();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(camera);
    }

    private static void tick(ClientTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (camera == null) return;
        // A replaced level makes camera.level() differ. With the last message at tick 1000, the
        // visor closes from tick 1013.
        if (mc.level != camera.level() || mc.player != body || mc.player == null || !mc.player.isAlive()
                || mc.gui.screen() != null || !mc.isWindowActive() || mc.level.getGameTime() - received > 12) {
            stop();
        } else if (drawingHud) {
            mc.setCameraEntity(camera);
            drawingHud = false;
        }
    }

    private static void beforeHud(RenderGuiEvent.Pre e) {
        if (camera == null) return;
        Minecraft mc = Minecraft.getInstance();
        drawingHud = true;
        mc.setCameraEntity(mc.player);
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Caps the window at 260 by 150; for example a 427 by 240 GUI gives 260 by 136.
        int vw = Math.min(260, w - 24), vh = Math.min(150, h - 104);
        // Centres the window 20 pixels above the middle, with its top at least at 22 so the title
        // at y−14 stays on screen; the example gives x 83, y 32.
        int x = (w - vw) / 2, y = Math.max(22, (h - vh) / 2 - 20);
        int veil = 0xFF08090F;
        // Four opaque rectangles cover everything above, below, left and right of the window.
        g.fill(0, 0, w, y, veil); g.fill(0, y + vh, w, h, veil);
        g.fill(0, y, x, y + vh, veil); g.fill(x + vw, y, w, y + vh, veil);
        int edge = 0xFFD9BD78;
        // Draws a one-pixel border one pixel outside the window on each side.
        g.fill(x - 2, y - 2, x + vw + 2, y - 1, edge);
        g.fill(x - 2, y + vh + 1, x + vw + 2, y + vh + 2, edge);
        g.fill(x - 2, y - 2, x - 1, y + vh + 2, edge);
        g.fill(x + vw + 1, y - 2, x + vw + 2, y + vh + 2, edge);
        g.text(mc.font, Component.translatable("lotm.passage.visor_title"), x, y - 14, 0xFFE5D7AE, false);
        g.text(mc.font, Component.translatable("lotm.passage.visor_controls", LotmClient.cancelKeyLabel()),
                x, y + vh + 9, 0xFFF2EADB, false);
    }

    private static void afterHud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The stand is not restored if the player changed or a screen opened; tick then stops the
        // visor.
        if (drawingHud && camera != null && body == mc.player && mc.gui.screen() == null)
            mc.setCameraEntity(camera);
        drawingHud = false;
    }

    private PassageVisor() {}
}
