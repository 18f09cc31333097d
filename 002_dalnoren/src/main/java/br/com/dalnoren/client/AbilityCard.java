/*
 * Draws one ability as a clickable card inside a scrolling list, cut to the vertical band from
 * clipTop to clipBottom. The card shows the icon, the wrapped title, the metadata line and at most
 * two description lines, with an ellipsis when more exist, plus a +/− marker taken from `open`.
 * The static height method repeats the drawing's layout, so a caller can size a card before
 * building it. The type and metadata builders are also used by AbilityHotbarSlot for its tooltip.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class AbilityCard extends Button {
    private final ClientSnapshot.Ability ability;
    /**
     * The card is visible only between these screen rows, and both hit tests and drawing are cut
     * to this band.
     */
    private final int clipTop;
    private final int clipBottom;
    private final boolean open;
    AbilityCard(ClientSnapshot.Ability a, int x, int y, int w, int h, int clipTop, int clipBottom, boolean open, Runnable action) {
        // The message is the ability's name, which becomes the wrapped title, and a press runs the
        // caller's action.
        super(x, y, w, h, L10n.component(a.name()), b -> action.run(), DEFAULT_NARRATION);
        ability = a; this.clipTop = clipTop; this.clipBottom = clipBottom; this.open = open;
    }
    String abilityId() { return ability.id(); }
    static Component type(ClientSnapshot.Ability a) {
        var type = JournalText.tr(a.passive() ? "ability_passive" : "ability_active").copy();
        // A blank mechanic label adds nothing, so the line then holds only the passive or active
        // word.
        if (!a.mechanicLabel().isBlank()) type.append(" · ").append(L10n.component(a.mechanicLabel()));
        return type;
    }
    static Component metadata(ClientSnapshot.Ability a) {
        // A negative cost or cooldown prints "?". Cooldown ticks are divided by 20 to give
        // seconds, so 60 ticks is passed to LotmClient.fmt as 3.0.
        return type(a).copy().append(" · ").append(a.passive() ? JournalText.tr("ability_automatic")
                : JournalText.tr("cost", a.cost() < 0 ? "?" : LotmClient.fmt(a.cost()),
                        a.cooldownTicks() < 0 ? "?" : LotmClient.fmt(a.cooldownTicks() / 20.0)));
    }

    /**
     * Matches extractContents line for line: text starts 7 px down, each wrapped line takes 14 px,
     * and the title leaves 48 px for the icon and marker. For example, 2 title lines, 1 metadata
     * line and 3 description lines (capped to 2) give 16 + 28 + 14 + 28 = 86. Math.max(1, …) keeps
     * the wrap width positive on very narrow cards.
     */
    static int height(Font font, ClientSnapshot.Ability a, int width) {
        int title = font.split(L10n.component(a.name()), Math.max(1, width - 48)).size() * 14;
        int meta = font.split(metadata(a), Math.max(1, width - 16)).size() * 14;
        int desc = Math.min(2, font.split(L10n.component(a.description()), Math.max(1, width - 16)).size()) * 14;
        return 16 + title + meta + desc;
    }

    /**
     * A point above or below the band counts as outside, so the hidden part of a card scrolled
     * half out of view neither hovers nor highlights.
     */
    @Override public boolean isMouseOver(double x, double y) { return y >= clipTop && y < clipBottom && super.isMouseOver(x, y); }
    /**
     * Runs the band check before the Button logic, so a click on the hidden part is not taken by
     * this card.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return isMouseOver(event.x(), event.y()) && super.mouseClicked(event, doubleClick); }
    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The scissor cuts anything drawn outside the band. It is switched off again at the end of
        // this method.
        g.enableScissor(getX(), clipTop, getRight(), clipBottom);
        int edge = isHoveredOrFocused() ? 0xFFE2C36B : 0xFF675631;
        g.fill(getX(), getY(), getRight(), getBottom(), JournalCanvas.color(edge));
        g.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, JournalCanvas.color(isHoveredOrFocused() ? 0xFF1F1D18 : 0xFF141418));
        var font = Minecraft.getInstance().font;
        SkillIconArt.paint(ability.id(), getX() + 8, getY() + 7, g::fill);
        int y = getY() + 7;
        // Same wrap width as height() uses for the title, so the drawn height matches the reserved
        // height.
        for (var line : font.split(getMessage(), getWidth() - 48)) {
            g.text(font, line, getX() + 32, y, 0xFFF3EBDD);
            y += 14;
        }
        g.text(font, open ? "−" : "+", getRight() - 12, getY() + 7, 0xFFE2C36B);
        for (var line : font.split(metadata(ability), getWidth() - 16)) { g.text(font, line, getX() + 8, y, 0xFFE2C36B); y += 14; }
        var descriptionLines = font.split(L10n.component(ability.description()), getWidth() - 16);
        for (int i = 0; i < Math.min(2, descriptionLines.size()); i++) { g.text(font, descriptionLines.get(i), getX() + 8, y, 0xFFC6C1B7); y += 14; }
        // The ellipsis shows only when the description ran past the two lines drawn above.
        if (descriptionLines.size() > 2) g.text(font, "…", getRight() - 13, getBottom() - 10, 0xFFE2C36B);
        g.disableScissor();
    }
}
