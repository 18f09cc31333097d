/*
 * Shows one formula book as five pages: up to four ingredient pages, then a final preparation
 * page, each with a clipped, scrollable body. The book is looked up by sequence id in the current
 * client state on every build and frame, so new snapshots show without reopening. build lays out
 * the buttons and the body bounds for the current page. rows supplies that page's text lines with
 * tones, and rendering draws them, records contentHeight and clamps scroll. Page changes go
 * through turn, which resets scroll before rebuilding.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.IngredientDescriptions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class FormulaBookScreen extends Screen {
    private final String sequenceId;
    private final Screen parent;
    private int page;
    private int scroll;
    private int contentHeight;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Vertical limits of the clipped body. They depend on the page, so build must run after every
     * page change.
     */
    private int bodyTop;
    private int bodyBottom;

    public FormulaBookScreen(String sequenceId, Screen parent) {
        super(L10n.component("Livro de fórmula"));
        this.sequenceId = sequenceId;
        this.parent = parent;
    }

    /**
     * Prefixes keys with the ritual-choices namespace that holds this screen's own strings.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("lotm.ritual.choices." + key, args);
    }

    /**
     * Null when the current state holds no book with this sequence id, so each caller checks for
     * null.
     */
    private ClientSnapshot.Book book() {
        return LotmClient.state().books.stream().filter(b -> b.sequenceId().equals(sequenceId)).findFirst().orElse(null);
    }

    @Override
    protected void init() {
        LotmClient.resetMode();
        build();
    }

    /**
     * Rebuilds the widgets but keeps page and scroll, so button states such as contact
     * availability follow fresh data.
     */
    public void snapshotUpdated() { build(); }

    private void button(Component text, int x, int y, int w, Runnable action, boolean enabled) {
        JournalButton b = addRenderableWidget(new JournalButton(text, x, y, w, 20, false, action));
        b.active = enabled;
        b.setTooltip(Tooltip.create(text));
    }

    // Pages 0-3 are the ingredients, page 4 is the final preparation
    private void turn(int by) { page = Math.clamp(page + by, 0, 4); scroll = 0; build(); }

    private void build() {
        clearWidgets();
        panelWidth = Math.min(440, width - 20);
        panelHeight = Math.min(560, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // The final page starts its body 7 px lower to make room for the icon strip. It also ends
        // lower, since it has no map button; ingredient pages reserve 66 px at the bottom for that
        // row.
        bodyTop = top + (page == 4 ? 94 : 87);
        bodyBottom = top + panelHeight - (page < 4 ? 66 : 43);
        button(Component.literal("<"), left + 20, top + panelHeight - 29, 30, () -> turn(-1), page > 0);
        button(Component.literal(">"), left + panelWidth - 50, top + panelHeight - 29, 30, () -> turn(1), page < 4);
        button(Component.translatable("gui.done"), left + panelWidth / 2 - 36, top + panelHeight - 29, 72, this::onClose, true);
        ClientSnapshot.Book b = book();
        // The map button appears only for a known book whose current page holds a non-vanilla
        // ingredient. It stays disabled while no contact is available.
        if (b != null && b.known() && page < 4 && b.ingredients().size() > page
                && !b.ingredients().get(page).id().startsWith("minecraft:")) {
            ClientSnapshot.Ingredient ingredient = b.ingredients().get(page);
            button(tr("book_map"), left + 20, top + panelHeight - 53, panelWidth - 40,
                    () -> {
                        // Requests a source map for this ingredient id and closes the screen so
                        // the reply can be seen in chat.
                        LotmNetwork.sendAction("source_map", ingredient.id(), 0);
                        LotmClient.resetMode();
                        minecraft.gui.setScreen(null);
                    },
                    LotmClient.state().contactAvailable);
        }
    }

    private List<FormulaGuide.Row> rows() {
        ClientSnapshot.Book b = book();
        // A missing or unknown book shows FormulaGuide's rows with the flag false on every page.
        if (b == null || !b.known()) return FormulaGuide.rows(b, LotmClient.state(), false);
        if (page == 4) {
            ArrayList<FormulaGuide.Row> rows = new ArrayList<>();
            // Preparation time is given in seconds at 20 ticks each, so 600 ticks reads as 30.0.
            rows.add(new FormulaGuide.Row(tr("book_prepare", b.processTicks() / 20.0).getString(), FormulaGuide.Tone.TEXT));
            rows.add(new FormulaGuide.Row(Component.translatable("lotm.mind.policy").getString(), FormulaGuide.Tone.WARNING));
            rows.addAll(FormulaGuide.rows(b, LotmClient.state(), true));
            return rows;
        }
        // A book with fewer than four ingredients leaves its later ingredient pages empty.
        if (b.ingredients().size() <= page) return List.of();
        ClientSnapshot.Ingredient i = b.ingredients().get(page);
        ArrayList<FormulaGuide.Row> rows = new ArrayList<>();
        rows.add(new FormulaGuide.Row(i.name(), FormulaGuide.Tone.TITLE));
        // The quantity line switches to the complete tone once enough is carried, for example 3
        // held against 2 needed.
        rows.add(new FormulaGuide.Row(tr("book_quantity", i.quantity(), i.inventoryCount()).getString(),
                i.inventoryCount() >= i.quantity() ? FormulaGuide.Tone.COMPLETE : FormulaGuide.Tone.TEXT));
        for (Component detail : IngredientDescriptions.lines(i.id())) {
            rows.add(new FormulaGuide.Row(detail.getString(), FormulaGuide.Tone.MUTED));
        }
        rows.add(new FormulaGuide.Row(i.source(), FormulaGuide.Tone.TEXT));
        // Vanilla items get no map hint, just as build gives them no map button.
        if (!i.id().startsWith("minecraft:")) rows.add(new FormulaGuide.Row(tr("book_map_help").getString(), FormulaGuide.Tone.MUTED));
        return rows;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xC0101115);
        JournalCanvas.frame(g, left, top, panelWidth, panelHeight);
        g.fill(left + 8, top + 8, left + 11, top + panelHeight - 8, 0xFF8E7953);
        // Small binding marks every 14 px along the left spine.
        for (int y = top + 17; y < top + panelHeight - 12; y += 14) g.fill(left + 7, y, left + 12, y + 2, 0xFFE3D0A1);
        ClientSnapshot.Book b = book();
        if (b != null) g.item(new ItemStack(LotmMod.item(b.id())), left + 22, top + 15);
        String title = b == null ? getTitle().getString() : L10n.string(b.name());
        g.text(font, font.plainSubstrByWidth(title, panelWidth - 76), left + 46, top + 14, 0xFFF3EBDD);
        if (b != null) g.text(font, font.plainSubstrByWidth(L10n.string(b.pathway()), panelWidth - 169), left + 46, top + 28, 0xFFC6C1B7);
        g.fill(left + 20, top + 43, left + panelWidth - 20, top + 44, 0xFF675631);
        // The header shows the ingredient icon and its place out of four. On the final page it
        // shows up to four ingredient icons, then the altar, then the resulting potion.
        if (page < 4 && b != null && b.known() && b.ingredients().size() > page) {
            ClientSnapshot.Ingredient i = b.ingredients().get(page);
            g.fill(left + 20, top + 51, left + 44, top + 75, 0xFF141418);
            g.item(new ItemStack(LotmMod.item(i.id())), left + 24, top + 55);
            g.text(font, tr("book_ingredient", page + 1, 4), left + 53, top + 51, 0xFFC6C1B7);
            g.text(font, font.plainSubstrByWidth(L10n.string(i.name()), panelWidth - 78), left + 53, top + 65, 0xFFF3EBDD);
        } else if (page == 4) {
            g.text(font, tr("book_final"), left + 22, top + 53, 0xFFE2C36B);
            if (b != null && b.known()) {
                for (int n = 0; n < Math.min(4, b.ingredients().size()); n++) {
                    int x = left + 24 + n * 27;
                    g.fill(x, top + 65, x + 20, top + 85, 0xFF141418);
                    g.item(new ItemStack(LotmMod.item(b.ingredients().get(n).id())), x + 2, top + 67);
                }
                g.text(font, ">", left + 140, top + 72, 0xFFF3EBDD);
                g.item(new ItemStack(LotmMod.ALTAR_ITEM.get()), left + 157, top + 67);
                g.text(font, ">", left + 181, top + 72, 0xFFF3EBDD);
                g.item(new ItemStack(LotmMod.item("potion_" + sequenceId)), left + 195, top + 67);
            }
        }
        g.enableScissor(left + 20, bodyTop, left + panelWidth - 20, bodyBottom);
        // Each wrapped line takes 13 px and each row adds 9 px more. Everything is shifted up by
        // scroll and clipped to the body.
        int y = bodyTop - scroll;
        for (FormulaGuide.Row row : rows()) {
            int color = switch (row.tone()) {
                case TITLE -> 0xFFE2C36B;
                case MUTED -> 0xFFC6C1B7;
                case WARNING -> 0xFFF1B57A;
                case COMPLETE -> 0xFF9DD7A4;
                default -> 0xFFF3EBDD;
            };
            for (FormattedCharSequence line : font.split(L10n.component(row.text()), panelWidth - 48)) {
                g.text(font, line, left + 24, y, color); y += 13;
            }
            y += 9;
        }
        // Adding scroll back gives the full text height, which the scroll handlers use until the
        // next frame.
        contentHeight = y - bodyTop + scroll;
        g.disableScissor();
        // Clamped after drawing so shorter text or a smaller window cannot leave the body past the
        // end.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - (bodyBottom - bodyTop)));
        if (contentHeight > bodyBottom - bodyTop) {
            int area = bodyBottom - bodyTop;
            // The thumb is at least 10 px and proportional to the visible fraction. A 300 px body
            // with 600 px of text gives a 150 px thumb.
            int thumb = Math.max(10, area * area / contentHeight);
            int sy = bodyTop + scroll * (area - thumb) / Math.max(1, contentHeight - area);
            g.fill(left + panelWidth - 15, bodyTop, left + panelWidth - 13, bodyBottom, 0xFF675631);
            g.fill(left + panelWidth - 15, sy, left + panelWidth - 13, sy + thumb, 0xFFE2C36B);
        }
        // Counts all five pages, starting from one.
        g.text(font, Component.translatable("book.pageIndicator", page + 1, 5), left + panelWidth - 100, top + 28, 0xFFC6C1B7);
        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // One wheel notch moves 26 px, limited by the contentHeight of the last frame.
        if (y >= bodyTop && y < bodyBottom) { scroll = Math.clamp(scroll + (int)(-dy * 26), 0, Math.max(0, contentHeight - (bodyBottom - bodyTop))); return true; }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // O / P turn pages, N / K scroll the body
        if (e.key() == 79) { turn(1); return true; }
        if (e.key() == 80) { turn(-1); return true; }
        // Steps by the body height less 12 px, never under 20 px, so a line stays visible across
        // the jump. The step stops at the last drawn content.
        if (e.key() == 78) { scroll = Math.min(scroll + Math.max(20, bodyBottom - bodyTop - 12), Math.max(0, contentHeight - (bodyBottom - bodyTop))); return true; }
        if (e.key() == 75) { scroll = Math.max(0, scroll - Math.max(20, bodyBottom - bodyTop - 12)); return true; }
        return super.keyPressed(e);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { LotmClient.resetMode(); minecraft.gui.setScreen(parent); }
}
