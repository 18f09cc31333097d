// Stand-in for Minecraft's Gui: only what this mod calls. Holds the current screen; setting one
// lays it out at the window's GUI size (its init runs). render() is the HUD's part of a frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    /** The game's HUD layers the host knows, in drawing order. */
    public static final List<Identifier> LAYERS = List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.SELECTED_ITEM_NAME);

    public final Hud hud = new Hud();
    private final List<Identifier> drawnLayers = new ArrayList<>();
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public Overlay overlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    /** Draws the HUD as NeoForge does: the GUI events around it, and around each layer (a cancelled layer is not drawn). */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        drawnLayers.clear();
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) return;
        for (Identifier layer : LAYERS) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, delta, layer)).isCanceled()) continue;
            drawnLayers.add(layer);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, delta, layer));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }

    /** The game's layers the last frame drew (not cancelled). */
    public List<Identifier> drawnLayers() { return List.copyOf(drawnLayers); }
}
