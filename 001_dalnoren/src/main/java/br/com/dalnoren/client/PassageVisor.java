/*
 * Shows a remote viewpoint: each visor packet moves an invisible client-only armor stand and makes
 * it the camera entity, and stop puts back the player and the earlier camera type. The tick
 * handler ends the view when packets stop for more than 12 game ticks or when the player, level,
 * screen or focus changes. Around HUD drawing, the camera is handed back to the player in
 * beforeHud and taken again in afterHud or on the next tick, and a gold frame with darkened
 * margins is drawn.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

final class PassageVisor {
	/**
	 * camera is the detached stand, body is the player when the view opened, prior is the camera
	 * type to restore, and received is the game time of the last packet.
	 */
	private static ArmorStand camera;
	private static Entity body;
	private static CameraType prior;
	private static long received;
	private static boolean drawingHud;

	static void register() {
		LotmNetwork.setVisorReceiver(PassageVisor::receive);
		NeoForge.EVENT_BUS.addListener(PassageVisor::tick);
		NeoForge.EVENT_BUS.addListener(PassageVisor::beforeHud);
		NeoForge.EVENT_BUS.addListener(PassageVisor::afterHud);
	}

	static void stop() {
		var mc = Minecraft.getInstance();
		if (camera != null && mc.getCameraEntity() == camera) mc.setCameraEntity(mc.player);
		// The prior type is restored only while the view is still first person, so a perspective
		// the player changed in the meantime is kept.
		if (camera != null && mc.options.getCameraType() == CameraType.FIRST_PERSON && prior != null) {
			mc.options.setCameraType(prior);
		}
		camera = null;
		body = null;
		prior = null;
		drawingHud = false;
	}

	private static void receive(LotmNetwork.Visor visor) {
		var mc = Minecraft.getInstance();
		if (!visor.open() || mc.player == null || mc.level == null || mc.gui.screen() != null
				|| !mc.isWindowActive() || !mc.player.isAlive()
				|| !visor.dimension().equals(mc.level.dimension().identifier().toString())
				|| mc.player.position().distanceToSqr(new Vec3(visor.x(), visor.y(), visor.z())) > 81.0
				|| !mc.level.hasChunkAt(BlockPos.containing(visor.x(), visor.y(), visor.z()))) {
			stop();
			return;
		}
		// Only the first packet creates the stand and records the player and the camera type.
		if (camera == null) {
			body = mc.player;
			prior = mc.options.getCameraType();
			camera = DetachedClientEntities.create(new ArmorStand(EntityTypes.ARMOR_STAND, mc.level));
			camera.setInvisible(true);
		}
		// Lifts the stand so its eyes sit at the player's eye height above the visor position,
		// with pitch fixed at zero.
		camera.snapTo(visor.x(), visor.y() + mc.player.getEyeHeight() - camera.getEyeHeight(), visor.z(), visor.yaw(), 0.0F);
		received = mc.level.getGameTime();
		mc.options.setCameraType(CameraType.FIRST_PERSON);
		mc.setCameraEntity(camera);
	}

	private static void tick(ClientTickEvent.Pre event) {
		var mc = Minecraft.getInstance();
		if (camera == null) return;
		if (mc.level != camera.level() || mc.player != body || mc.player == null || !mc.player.isAlive()
				|| mc.gui.screen() != null || !mc.isWindowActive()
				|| mc.level.getGameTime() - received > 12L) {
			stop();
			return;
		}
		// Takes the camera back if afterHud did not already do so after the HUD pass.
		if (drawingHud) {
			mc.setCameraEntity(camera);
			drawingHud = false;
		}
	}

	private static void beforeHud(RenderGuiEvent.Pre event) {
		if (camera == null) return;
		var mc = Minecraft.getInstance();
		// The HUD is drawn for the player, so the camera entity is handed back until afterHud.
		drawingHud = true;
		mc.setCameraEntity(mc.player);
		var graphics = event.getGuiGraphics();
		int width = graphics.guiWidth();
		int height = graphics.guiHeight();
		// On a 320×240 GUI: frame 260×136, left 30, top max(22, 52 - 20) = 32.
		int frameWidth = Math.min(260, width - 24);
		int frameHeight = Math.min(150, height - 104);
		int left = (width - frameWidth) / 2;
		int top = Math.max(22, (height - frameHeight) / 2 - 20);
		// Four fills darken everything outside the frame; four more draw a one-pixel gold border
		// one pixel outside it.
		graphics.fill(0, 0, width, top, 0xFF08090F);
		graphics.fill(0, top + frameHeight, width, height, 0xFF08090F);
		graphics.fill(0, top, left, top + frameHeight, 0xFF08090F);
		graphics.fill(left + frameWidth, top, width, top + frameHeight, 0xFF08090F);
		graphics.fill(left - 2, top - 2, left + frameWidth + 2, top - 1, 0xFFD9BD78);
		graphics.fill(left - 2, top + frameHeight + 1, left + frameWidth + 2, top + frameHeight + 2, 0xFFD9BD78);
		graphics.fill(left - 2, top - 2, left - 1, top + frameHeight + 2, 0xFFD9BD78);
		graphics.fill(left + frameWidth + 1, top - 2, left + frameWidth + 2, top + frameHeight + 2, 0xFFD9BD78);
		graphics.text(mc.font, Component.translatable("lotm.passage.visor_title"), left, top - 14, 0xFFE5D7AE, false);
		graphics.text(mc.font, Component.translatable("lotm.passage.visor_controls", LotmClient.cancelKeyLabel()),
				left, top + frameHeight + 9, 0xFFF2EADB, false);
	}

	private static void afterHud(RenderGuiEvent.Post event) {
		var mc = Minecraft.getInstance();
		// The camera is returned only to the same player with no screen open.
		if (drawingHud && camera != null && body == mc.player && mc.gui.screen() == null) {
			mc.setCameraEntity(camera);
		}
		drawingHud = false;
	}

	private PassageVisor() {
	}
}
