// Stand-in for Minecraft's MouseHandler: the way the start passes mouse input on (GUI
// coordinates). NeoForge's mouse events are posted as the game does; an open screen gets the
// click, otherwise the key mappings bound to the button are pressed or released. Buttons come as
// InputConstants.MOUSE_BUTTON_*; a screen gets them in its own numbering (MouseButtonInfo).
// Actions: 1 press, 0 release.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double x;
    private double y;
    private int heldButton = -1;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return x; }
    public double ypos() { return y; }

    public void onButton(int button, int action, int modifiers) {
        MouseButtonInfo info = new MouseButtonInfo(button, modifiers);
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(info, action)).isCanceled()) return;
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(MouseButtonInfo.screenButton(button), modifiers));
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (action == KeyboardHandler.PRESS) {
            heldButton = button;
            if (screen != null) screen.mouseClicked(event, false);
            else {
                KeyMapping.set(key, true);
                KeyMapping.click(key);
            }
        } else {
            if (heldButton == button) heldButton = -1;
            if (screen != null) screen.mouseReleased(event);
            KeyMapping.set(key, false);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(info, action));
    }

    public void onMove(double newX, double newY) {
        double dx = newX - x;
        double dy = newY - y;
        x = newX;
        y = newY;
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        screen.mouseMoved(x, y);
        if (heldButton >= 0) screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(MouseButtonInfo.screenButton(heldButton), 0)), dx, dy);
    }

    public void onScroll(double scrollX, double scrollY) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(scrollX, scrollY, x, y)).isCanceled()) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(x, y, scrollX, scrollY);
    }
}
