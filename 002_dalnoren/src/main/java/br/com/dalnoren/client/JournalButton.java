/*
 * A journal list button that draws its own border, fill and label, optionally with a 16-pixel
 * skill icon to the left of the text. An optional vertical clip band, set through the chainable
 * clip(), limits both hit testing and drawing, so rows scrolled partly out of a list neither react
 * to clicks nor draw outside it. The label wraps over several lines when the button is tall
 * enough, and is otherwise cut down to one line.
 */
package br.com.dalnoren.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Journal row button with an optional skill icon; hits and drawing are limited to the clip band. */
final class JournalButton extends Button {

    private final boolean selected;
    /**
     * A blank id means no icon and no text inset.
     */
    private String skillIcon = "";

    JournalButton skillIcon(String id) {
        skillIcon = id;
        return this;
    }

    /**
     * These extreme defaults mean "unclipped"; extractContents tests clipTop against MIN_VALUE to
     * skip the scissor.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    JournalButton clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
        return this;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The band is half-open: top is inside and bottom is outside.
        return mouseY >= clipTop && mouseY < clipBottom && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks outside the band are refused before Button handles them.
        return event.y() >= clipTop && event.y() < clipBottom && super.mouseClicked(event, doubleClick);
    }

    JournalButton(Component label, int x, int y, int width, int height, boolean selected, Runnable action) {
        super(x, y, width, height, label, button -> action.run(), DEFAULT_NARRATION);
        this.selected = selected;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        boolean clipped = clipTop != Integer.MIN_VALUE;
        // The scissor spans the button's width and the band's height, and it is disabled again at
        // the end of this method.
        if (clipped) g.enableScissor(getX(), clipTop, getRight(), clipBottom);
        boolean focused = isHoveredOrFocused();
        // Fill colour: selected wins, then hovered or focused while active, then the idle colour.
        int fill = selected ? 0xFF29251B
            : focused && active ? 0xFF1F1D18 : 0xFF141418;
        g.fill(getX(), getY(), getRight(), getBottom(),
            JournalCanvas.color(!focused && !selected ? 0xFF675631 : 0xFFE2C36B));
        g.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, JournalCanvas.color(fill));
        if (selected)
            g.fill(getX() + 3, getY() + 3, getX() + 4, getBottom() - 3, 0xFFE2C36B);
        if (isFocused()) g.outline(getX(), getY(), getWidth(), getHeight(),
            JournalCanvas.color(0xFFE2C36B));

        // 20 pixels covers the 16-pixel icon drawn at x + 5, plus a gap before the text.
        int inset = skillIcon.isBlank() ? 0 : 20;
        if (inset > 0) {
            SkillIconArt.paint(skillIcon, getX() + 5, getY() + (getHeight() - 16) / 2,
                g::fill);
        }
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(getMessage(), Math.max(1, getWidth() - 16 - inset));
        int color = JournalCanvas.color(!selected ? active ? 0xFFF3EBDD : 0xFFC6C1B7 : 0xFFFFF6DC);
        // Wrapping is used only when the button is at least 28 tall and the label actually wraps;
        // a 40-tall button shows (40 − 8) / 14 = 2 lines.
        if (getHeight() >= 28 && lines.size() > 1) {
            for (int i = 0; i < Math.min((getHeight() - 8) / 14, lines.size()); i++)
                g.text(font, lines.get(i), getX() + 8 + inset, getY() + 5 + i * 14, color);
        } else {
            // Otherwise a single line is cut to width and centred vertically.
            String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, getWidth() - 12 - inset));
            g.text(font, text, getX() + 6 + inset, getY() + (getHeight() - 8) / 2, color);
        }
        if (clipped) g.disableScissor();
    }
}
