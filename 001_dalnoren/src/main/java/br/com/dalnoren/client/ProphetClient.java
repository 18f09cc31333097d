/*
 * Shows the prophet ability state on the client. It connects ProphetNetwork's packets to a HUD
 * panel and to ProphetScreen. Each received JSON object either clears the panel or replaces it for
 * 45 ticks, and it opens the screen when asked. Right-clicks on a prophet ability are also turned
 * into cast actions.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.ProphetAbilities;
import br.com.dalnoren.revamp.ProphetNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class ProphetClient {

	/**
	 * Holds the last state object; null hides the HUD. until is the game time after which the
	 * panel stops drawing.
	 */
	private static JsonObject state;
	private static long until;

	private ProphetClient() {
	}

	public static void register(IEventBus bus) {
		ProphetNetwork.receiver(ProphetClient::receive);
		ProphetNetwork.sender(payload -> ClientPacketDistributor.sendToServer(payload));
		NeoForge.EVENT_BUS.addListener(ProphetClient::hud);
	}

	private static void receive(String raw) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		try {
			JsonObject data = JsonParser.parseString(raw).getAsJsonObject();
			if (data.has("inactive")) {
				state = null;
				return;
			}
			state = data;
			// The panel disappears 45 ticks after the last update unless the server keeps sending.
			until = mc.level.getGameTime() + 45;
			if (data.has("open")) {
				// Any screen already open is passed to the new one.
				ProphetScreen old = mc.gui.screen() instanceof ProphetScreen s ? s : null;
				mc.gui.setScreen(new ProphetScreen(data, old));
			}
		} catch (RuntimeException e) {
			state = null;
		}
	}

	/**
	 * Sends only on press but cancels both press and release, so the click never reaches the game;
	 * returns true when it took the event.
	 */
	public static boolean mouse(InputEvent.MouseButton.Pre e, String selected, int slot) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null && mc.gui.screen() == null && e.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
				&& ProphetAbilities.get(selected) != null) {
			if (e.getAction() == GLFW.GLFW_PRESS) {
				LotmNetwork.sendAction(mc.options.keyShift.isDown() ? "magician_aux" : "cast", "", slot);
			}
			e.setCanceled(true);
			return true;
		}
		return false;
	}

	private static void hud(RenderGuiEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			state = null;
			return;
		}
		if (state == null || until < mc.level.getGameTime() || mc.gui.screen() != null) {
			return;
		}
		GuiGraphicsExtractor g = e.getGuiGraphics();
		// The panel sits 139 pixels above the bottom but never above y 8, and it is at most 280
		// pixels wide.
		int x = 8, y = Math.max(8, g.guiHeight() - 139), w = Math.min(280, g.guiWidth() - 16);
		g.fill(x, y, x + w, y + 35, 0xd91a2136);
		int count = state.get("charges").getAsInt();
		// Draws five charge icons and lights the first ones; with charges 3, icons 0 to 2 are lit.
		for (int i = 0; i < 5; i++) {
			int xx = x + 8 + i * 15;
			g.fill(xx, y + 8, xx + 11, y + 11, 0xffa98a54);
			g.fill(xx + 2, y + 6, xx + 9, y + 13, 0xffa98a54);
			g.fill(xx + 4, y + 7, xx + 7, y + 12, i < count ? 0xffb1eaf7 : 0xff454858);
		}
		g.fill(x + 88, y + 8, x + 138, y + 12, 0xff474552);
		// A progress of 300 fills the 50-pixel bar; 150 fills 25 pixels and the text below shows
		// "7/15 s".
		g.fill(x + 88, y + 8, x + 88 + state.get("progress").getAsInt() / 6, y + 12, 0xffd9ba75);
		String mode = state.get("defense").getAsInt() == 1 ? "defense" : "attack";
		g.text(mc.font, ProphetScreen.tr(mode), x + 146, y + 5, 0xffe5d3a2, false);
		g.text(mc.font, Component.literal((state.get("progress").getAsInt() / 20) + "/15 s · "
				+ state.get("sp").getAsInt() + " SP · " + state.get("bodyName").getAsString()), x + 8, y + 21, 0xffdae6f4, false);
	}
}
