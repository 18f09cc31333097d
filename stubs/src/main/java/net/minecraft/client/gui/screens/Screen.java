// Stand-in for Minecraft's Screen: only what this mod calls. Drawing does nothing; input is passed
// to the children. Keys are SDL scancodes (Escape 41); mouse buttons are numbered as MouseButtonInfo says.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * Keeps two lists, widgets to draw and widgets that get input, plus the focused child and a
 * dragging flag; a click focuses the first child that takes it and starts a drag on the left
 * button, so later drags and the release go to that child, while keys and typed characters go only
 * to the focused child.
 */
public class Screen implements GuiEventListener, Renderable {
    public static final int KEY_ESCAPE = 41;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    protected Screen(Minecraft minecraft, Font font, Component title) {
        this.minecraft = minecraft;
        this.font = font;
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Sets the size and lays the screen out again; the client calls it when the screen is set. */
    public final void init(int width, int height) {
        if (minecraft == null) minecraft = Minecraft.getInstance();
        if (font == null) font = minecraft.font;
        this.width = width;
        this.height = height;
        focused = null;
        dragging = false;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void resize(int width, int height) { init(width, height); }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    public void added() {}
    public void removed() {}
    public void tick() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() {
        if (minecraft == null) minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(null);
    }

    protected Component getUsageNarration() { return Component.empty(); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public boolean isDragging() { return dragging; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Override public void setFocused(boolean focused) {}
    @Override public boolean isFocused() { return false; }

    public GuiEventListener getChildAt(double x, double y) {
        for (GuiEventListener child : children) if (child.isMouseOver(x, y)) return child;
        return null;
    }

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) child.mouseMoved(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == MouseButtonInfo.SCREEN_LEFT) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == MouseButtonInfo.SCREEN_LEFT && dragging) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(event);
        }
        GuiEventListener child = getChildAt(event.x(), event.y());
        return child != null && child.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == MouseButtonInfo.SCREEN_LEFT && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        GuiEventListener child = getChildAt(x, y);
        return child != null && child.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Escape is handled at screen level; Minecraft's screen also moves focus with Tab and
        // the arrow keys, which this stub does not.
        if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) { return focused != null && focused.keyReleased(event); }

    @Override
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }

    @Override
    public boolean isMouseOver(double x, double y) { return true; }
}
