/*
 * Drives a scripted audit from client ticks: a numbered stage machine asks the integrated server
 * to build named scenes, waits until the server thread reports them ready, then takes labelled
 * screenshots and writes JSON result files before stopping the client. The static fields are
 * shared across ticks, and ready, peer and error are written from the server thread. With the
 * peer-audit property set, a separate branch waits for another player with a wide hitbox, captures
 * once, writes a pass file and exits on disconnect. register must run for tick to be called at
 * all.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.NightwatcherAuditScene;
import br.com.dalnoren.revamp.NightwatcherNetwork;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NightwatcherClientAudit {
    private static double moveX;
    private static double moveZ;
	/**
	 * Stages run 0 to 6, then 8 and 9, then the inserted 91 to 93 before 10 to 13; multiplayer
	 * continues through 18, 19, 21, 22 and 20, and 99 marks the end.
	 */
	private static int stage;
	/**
	 * Ticks to skip before the next step; with delay N the step resumes on the N+1-th tick that
	 * gets past the overlay check.
	 */
	private static int delay;
	private static int ticks;
	private static int menuWait;
	private static int leapWait;
	/**
	 * Gives one extra wait of at least five ticks after ready is first seen, so the client can
	 * receive the scene's results.
	 */
	private static boolean observedReady;
	private static volatile boolean ready;
	private static volatile boolean peer;
	/**
	 * Set by a failed server task and rethrown on the next client tick, because exceptions on the
	 * server thread would not stop this loop.
	 */
	private static volatile Throwable error;

	static void register() {
		if (NightwatcherAuditScene.enabled() || Boolean.getBoolean("lotm.nightwatcherPeerAudit")) {
			NeoForge.EVENT_BUS.addListener(NightwatcherClientAudit::tick);
		}
	}

	private static void shot(Minecraft mc, String name) {
		System.out.println("NIGHTWATCHER_FRAME " + name
			+ " camera=" + mc.options.getCameraType()
			+ " rendered=" + NightwatcherClient.selfSubmissions
			+ " width=" + mc.player.getBbWidth()
			+ " hidden=" + mc.player.isInvisible()
			+ " cameraSelf=" + (mc.getCameraEntity() == mc.player));
		// The completion callback does nothing; only the file and the printed line are produced.
		Screenshot.grab(mc.gameDirectory, "nightwatcher-" + name + ".png",
			mc.gameRenderer.mainRenderTarget(), 1, image -> {
			});
	}

	/**
	 * Clears both ready flags, then runs the scene on the server thread, finding the server player
	 * by the client player's UUID; a delay set by the caller afterwards replaces the default 20.
	 */
	private static void scene(Minecraft mc, String name) {
		ready = false;
		observedReady = false;
		var id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try {
				var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
				if (name.equals("peer")) peer = NightwatcherAuditScene.peer(p);
				else NightwatcherAuditScene.scene(p, name);
				ready = true;
			} catch (Throwable throwable) {
				error = throwable;
			}
		});
		delay = 20;
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Hard cap: 12,000 ticks is ten minutes at 20 ticks per second.
		if (++ticks > 12_000) {
			mc.stop();
			return;
		}
		if (error != null)
			throw new IllegalStateException("nightwatcher_audit_server", error);
		if (Boolean.getBoolean("lotm.nightwatcherPeerAudit") && stage == 1 && mc.gui.screen() instanceof DisconnectedScreen) {
			mc.stop();
			return;
		}
		// Before a world is loaded, the skip button on the backup prompt is found by its
		// translated label and pressed.
		if (mc.player == null || mc.level == null) {
			if (mc.gui.screen() instanceof BackupConfirmScreen confirm)
				for (var child : confirm.children())
					if (child instanceof Button b && b.active && b.getMessage().getString()
						.equals(Component.translatable("selectWorld.backupWarning.skipButton").getString())) {
						b.onPress(null);
						return;
					}
			return;
		}
		// Keeps the game running when the window is not focused.
		mc.options.pauseOnLostFocus = false;
		// The camera is reapplied every tick while the wolf stages run.
		if (stage >= 6 && stage <= 8) {
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			mc.setCameraEntity(mc.player);
		} else if ((stage >= 9 && stage <= 12) || (stage >= 91 && stage <= 93)) {
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			mc.setCameraEntity(mc.player);
		}
		if (Boolean.getBoolean("lotm.nightwatcherPeerAudit")) {
			if (ticks % 20 == 0) {
				// A player other than this one with a bounding box wider than 4 is taken as the
				// transformed owner; every path in this branch returns, so the main sequence never
				// runs in peer mode.
				var owner = mc.level.players().stream().filter(p -> p != mc.player && p.getBbWidth() > 4.0f).findFirst().orElse(null);
				if (owner != null && stage == 0) {
					mc.player.setYRot(180.0f);
					mc.player.setXRot(0.0f);
					shot(mc, "peer-wolf-domain");
					try {
						java.nio.file.Files.writeString(mc.gameDirectory.toPath().resolve("nightwatcher-peer.json"),
							"{\"status\":\"PASS\",\"remoteExpandedHitbox\":true,\"domainDarkness\":" + NightwatcherClient.darkness() + "}");
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					stage = 1;
				}
			}
			return;
		}
		// Sent every 10 ticks while stages 8 and 19 poll for the wolf form.
		if (ticks % 10 == 0 && (stage == 8 || stage == 19)) NightwatcherNetwork.command("", "hold", "");
		if (mc.gui.overlay() != null || delay-- > 0) return;
		try {
			if (stage == 0) {
				scene(mc, "setup");
				stage = 1;
				delay = 60;
				return;
			}
			if (!ready) return;
			if (!observedReady) {
				observedReady = true;
				delay = Math.max(delay, 5);
				return;
			}
			if (stage == 1) {
				mc.gui.setScreen(null);
				mc.player.setXRot(0.0f);
				shot(mc, "daylight");
				scene(mc, "domain");
				stage = 2;
				delay = 45;
				return;
			}
			if (stage == 2) {
				shot(mc, "domain-inside");
				scene(mc, "menu");
				stage = 3;
				return;
			}
			if (stage == 3) {
				if (!(mc.gui.screen() instanceof NightwatcherScreen)) {
					// The menu screen is given 200 ticks to arrive before the run fails.
					if (++menuWait < 200) return;
					throw new IllegalStateException("menu packet missing");
				}
				shot(mc, "domain-menu");
				for (var child : mc.gui.screen().children()) {
					if (child instanceof Button b && b.getMessage().getString().equals(NightwatcherScreen.tr("mode.1").getString())) {
						b.onPress(null);
						break;
					}
				}
				scene(mc, "hair");
				stage = 4;
				delay = 35;
				return;
			}
			if (stage == 4) {
				shot(mc, "hair-bind");
				scene(mc, "spirit");
				stage = 5;
				delay = 35;
				return;
			}
			if (stage == 5) {
				shot(mc, "spirit");
				scene(mc, "veil");
				mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
				stage = 6;
				return;
			}
			if (stage == 6) {
				shot(mc, "veil");
				scene(mc, "wolf");
				stage = 8;
				delay = 20;
				return;
			}
			if (stage == 8) {
				if (!NightwatcherClient.wolf()) {
					delay = 10;
					return;
				}
				shot(mc, "wolf-front");
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
				stage = 9;
				delay = 20;
				return;
			}
			if (stage == 9) {
				shot(mc, "wolf-back");
				// The start position is recorded, then forward and sprint are held for about 16
				// ticks.
				moveX = mc.player.getX();
				moveZ = mc.player.getZ();
				mc.options.keyUp.setDown(true);
				mc.options.keySprint.setDown(true);
				stage = 91;
				delay = 16;
				return;
			}
			if (stage == 91) {
				shot(mc, "wolf-run");
				mc.options.keyUp.setDown(false);
				mc.options.keySprint.setDown(false);
				// Under half a block of horizontal travel counts as a failed move.
				if (Math.hypot(mc.player.getX() - moveX, mc.player.getZ() - moveZ) < .5) throw new IllegalStateException("WASD failed to move mythic player");
				NightwatcherNetwork.command("", "leap", "");
				stage = 92;
				delay = 2;
				return;
			}
			if (stage == 92) {
				if (mc.player.onGround()) {
					if (++leapWait < 100) return;
					throw new IllegalStateException("network predatory leap failed to leave ground");
				}
				shot(mc, "wolf-leap");
				stage = 93;
				delay = 35;
				return;
			}
			if (stage == 93) {
				shot(mc, "wolf-land");
				scene(mc, "howl");
				stage = 10;
				delay = 8;
				return;
			}
			if (stage == 10) {
				shot(mc, "wolf-howl");
				scene(mc, "claw");
				stage = 11;
				delay = 4;
				return;
			}
			if (stage == 11) {
				shot(mc, "wolf-claw");
				scene(mc, "revert");
				stage = 12;
				delay = 7;
				return;
			}
			if (stage == 12) {
				shot(mc, "wolf-revert");
				scene(mc, "end");
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				stage = 13;
				delay = 25;
				return;
			}
			if (stage == 13) {
				shot(mc, "daylight-restored");
				java.nio.file.Files.writeString(mc.gameDirectory.toPath().resolve("nightwatcher-client.json"),
					"{\"status\":\"CAPTURED\",\"screenshots\":15,\"imageReviewRequired\":true}");
				if (!Boolean.getBoolean("lotm.nightwatcherMultiplayer")) {
					stage = 99;
					mc.stop();
				} else {
					var server = mc.getSingleplayerServer();
					server.setLocalIp("127.0.0.1");
					server.setUsesAuthentication(false);
					// Opens the world on loopback port 25659 without authentication so the peer
					// client can join.
					if (!server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, 25_659))
						throw new IllegalStateException("loopback publish failed");
					stage = 18;
					delay = 20;
				}
				return;
			}
			if (stage == 18) {
				// The peer scene is retried every 20 ticks until the server reports a peer.
				if (!peer) {
					scene(mc, "peer");
					delay = 20;
				} else {
					scene(mc, "mp_setup");
					stage = 19;
					delay = 70;
				}
				return;
			}
			if (stage == 19) {
				if (!NightwatcherClient.wolf()) {
					delay = 10;
					return;
				}
				shot(mc, "multiplayer-host");
				scene(mc, "mp_position");
				stage = 21;
				delay = 20;
				return;
			}
			if (stage == 21) {
				NightwatcherNetwork.command("", "claw", "");
				stage = 22;
				delay = 15;
				return;
			}
			if (stage == 22) {
				scene(mc, "mp_verify");
				stage = 20;
				delay = 30;
				return;
			}
			if (stage == 20) {
				java.nio.file.Files.writeString(mc.gameDirectory.toPath().resolve("nightwatcher-multiplayer.json"),
					"{\"status\":\"CAPTURED\",\"connectedClients\":2,\"peerVerificationRequired\":true}");
				mc.stop();
				stage = 99;
			}
		} catch (Exception failure) {
			// Every checked failure is rethrown tagged with the current stage number.
			throw new IllegalStateException("nightwatcher_audit_stage_" + stage, failure);
		}
	}

	private NightwatcherClientAudit() {
	}
}
