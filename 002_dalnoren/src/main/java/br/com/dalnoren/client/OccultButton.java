/*
 * Draws a flat custom-styled button whose label passes through L10n, plus a selected flag set by a
 * chainable setter. Border, fill and text colours are chosen by precedence: selected first, then
 * hovered or focused while active, then active, then inactive.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

final class OccultButton extends Button {
	private boolean selected;

	OccultButton(String label, int x, int y, int width, int height, Runnable action) {
		super(x, y, width, height, L10n.component(label), b -> action.run(), DEFAULT_NARRATION);
	}

	OccultButton selected(boolean value) {
		selected = value;
		return this;
	}
	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
		boolean focus = isHoveredOrFocused();
		// Selected overrides the hover style, and hover only applies while the button is active.
		int edge = selected ? 0xFFD3B47C : focus && active ? 0xFFE2C28A : active ? 0xFF78694C : 0xFF514C42;
		int fill = selected ? 0xF0393429 : focus && active ? 0xF02C353A : 0xF0141D25;
		g.fill(getX(), getY(), getRight(), getBottom(), edge);
		g.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);
		if (selected)
			g.fill(getX() + 2, getY() + 3, getX() + 4, getBottom() - 3, 0xFFD3B47C);
		if (focus && active)
			g.fill(getX() + 4, getBottom() - 3, getRight() - 4, getBottom() - 2, 0x998FBDBA);
		Font font = Minecraft.getInstance().font;
		// The label is trimmed to the width minus 10 pixels, at least 1, before being centred.
		String text = font.plainSubstrByWidth(L10n.string(getMessage().getString()), Math.max(1, getWidth() - 10));
		g.centeredText(font, L10n.string(text), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2,
				selected ? 0xFFFFE2AA : active ? 0xFFF0E5CF : 0xFFB7B8AE);
	}
}
