/*
 * Shows a searchable, paged catalogue of ingredients or creatures and, once an entry is picked, a
 * scrollable detail page for it. The mode depends on whether `selected` is empty. Each mode switch
 * calls buildWidgets, which clears every widget and rebuilds either the search, filter and paging
 * controls or the catalogue and map buttons. Changes to the query, filter or page rebuild only the
 * row buttons, through rebuildResults. Rendering measures contentHeight each frame, and the scroll
 * handlers clamp against that value, so scroll limits trail the drawn text by one frame.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.network.LotmNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.util.FormattedCharSequence;

public final class FieldGuideScreen extends Screen {
    private final Screen parent;
    private boolean creatures;
    private String query = "";
    /**
     * Id of the open entry. Empty means the catalogue view, and the code calls isEmpty on it, so
     * it must never be null.
     */
    private String selected = "";
    private int left;
    private int panelWidth;
    private int page;
    private int scroll;
    /**
     * Written while the detail page is drawn and read by scrollBy. It is zero before the first
     * detail frame, which holds scroll at zero.
     */
    private int contentHeight;
    private int rowsPerPage;
    private EditBox search;
    private final List<OccultButton> entries = new ArrayList<>();
    private OccultButton previous;
    private OccultButton next;
    private OccultButton sourceMap;
    private List<FieldGuideLibrary.Entry> results = List.of();

    public FieldGuideScreen(Screen parent) { this(parent, ""); }

    /**
     * When the given ingredient resolves to a library entry, the screen opens straight on its
     * detail page.
     */
    public FieldGuideScreen(Screen parent, String ingredient) {
        super(L10n.component("Guia de campo"));
        this.parent = parent;
        FieldGuideLibrary.Entry entry = FieldGuideLibrary.ingredient(ingredient);
        if (entry != null) selected = entry.id();
    }

    @Override protected void init() { LotmClient.resetMode(); buildWidgets(); }

    private OccultButton button(String name, int x, int y, int width, Runnable action) {
        return addRenderableWidget(new OccultButton(name, x, y, width, 20, action));
    }

    private void buildWidgets() {
        clearWidgets(); entries.clear(); search = null; sourceMap = null;
        // The panel is 20 px narrower than the window, kept within 180..700. A 400 px window gives
        // 380, and left = 10.
        panelWidth = Math.min(700, Math.max(180, width - 20));
        left = (width - panelWidth) / 2;
        button("Voltar", left + panelWidth - 80, this.height - 26, 70, this::onClose);
        if (!selected.isEmpty()) {
            button("Catálogo", left + 10, this.height - 26, 90, () -> {
                selected = "";
                scroll = 0;
                buildWidgets();
            });
            FieldGuideLibrary.Entry entry = FieldGuideLibrary.find(selected);
            // The map request is offered only for non-wild entries whose icon is not a vanilla
            // item, and only when the panel is at least 300 px wide so it fits beside the other
            // two buttons.
            if (panelWidth >= 300 && entry != null && !entry.id().startsWith("wild:")
                    && !entry.icon().startsWith("minecraft:")) {
                sourceMap = button("Pedir mapa", left + 106, this.height - 26, 100, () -> {
                    // Sends the entry's icon id as the ingredient and closes the screen so the
                    // reply can be read in chat.
                    LotmNetwork.sendAction("source_map", entry.icon(), 0);
                    LotmClient.resetMode();
                    minecraft.gui.setScreen(null);
                });
                sourceMap.setTooltip(Tooltip.create(L10n.component("Leia uma fórmula com este ingrediente e aproxime-se de um contato da organização. O menu fecha para mostrar a resposta e as coordenadas no chat. Explorar o bioma funciona sem mapa ou missão.")));
            }
            // Detail mode stops here, so search, previous and next are not created in this build.
            return;
        }

        // For a 380 px panel the filter is min(106, 178) = 106 wide and the search box is 380 -
        // 106 - 25 = 249, with 5 px gaps.
        int filterWidth = Math.min(106, (panelWidth - 24) / 2);
        int searchWidth = panelWidth - filterWidth - 25;
        search = addRenderableWidget(new EditBox(this.font, left + 10, 54, searchWidth, 20,
                L10n.component("Buscar ingrediente, criatura ou bioma")));
        // The stored query is restored before the responder is attached, so restoring it does not
        // trigger an extra rebuild.
        search.setMaxLength(90); search.setHint(L10n.component("Nome / bioma / caminho")); search.setValue(query);
        search.setResponder(value -> { query = value; page = 0; rebuildResults(); });
        button(creatures ? "Criaturas" : "Ingredientes", left + 15 + searchWidth, 54, filterWidth, () -> {
            // Switching between creatures and ingredients drops the old query and goes back to the
            // first page.
            creatures = !creatures; query = ""; page = 0; buildWidgets();
        });
        // Rows sit 24 px apart from y 95. A 300 px tall window fits (300 - 148) / 24 = 6 rows, and
        // there is never fewer than one.
        rowsPerPage = Math.max(1, (this.height - 148) / 24);
        int half = (panelWidth - 25) / 2;
        previous = button("← Anterior", left + 10, this.height - 52, half, () -> { page--; rebuildResults(); });
        next = button("Próxima →", left + 15 + half, this.height - 52, half, () -> { page++; rebuildResults(); });
        rebuildResults();
    }

    private void rebuildResults() {
        // Only the row buttons are replaced, so the search box, filter and paging buttons stay in
        // place with their state.
        entries.forEach(this::removeWidget); entries.clear();
        results = FieldGuideLibrary.search(creatures, query);
        int pages = Math.max(1, (results.size() + rowsPerPage - 1) / rowsPerPage);
        // Clamping keeps the page valid after a search shrinks the list. For example, page index 4
        // with 13 results at 6 per page gives (13 + 5) / 6 = 3 pages, so the index becomes 2.
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < rowsPerPage && page * rowsPerPage + i < results.size(); i++) {
            FieldGuideLibrary.Entry entry = results.get(page * rowsPerPage + i);
            int y = 95 + i * 24;
            OccultButton b = button(this.font.plainSubstrByWidth(L10n.string(entry.name()), panelWidth - 42), left + 10, y,
                    panelWidth - 20, () -> { selected = entry.id(); scroll = 0; buildWidgets(); });
            b.setTooltip(Tooltip.create(L10n.component(entry.name() + "\n" + (entry.creature()
                    ? "Habitat, combate, extração e spawn." : "Onde encontrar, ferramenta, coleta e renovação."))));
            entries.add(b);
        }
        // This relies on previous and next already existing, which buildWidgets ensures by
        // creating them before its first call here.
        previous.active = page > 0; next.active = page + 1 < pages;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, this.width, this.height, 0xE808101A);
        GrimoireSkin.panel(g, left, 8, panelWidth, this.height - 14);
        GrimoireSkin.header(g, left + 10, 13, panelWidth - 20, 36);
        FieldGuideLibrary.Entry entry = FieldGuideLibrary.find(selected);
        // Checked every frame. The button is enabled only while a contact is available and some
        // known formula book lists this entry's icon among its ingredients.
        if (sourceMap != null) sourceMap.active = LotmClient.state().contactAvailable && entry != null && LotmClient.state().books.stream().anyMatch(b -> b.known() && b.ingredients().stream().anyMatch(i -> i.id().equals(entry.icon())));
        g.text(this.font, L10n.string("GUIA DE CAMPO"), left + 13, 19, 0xFFD3B47C);
        String name = entry == null ? "Ingredientes · fauna · exploração" : entry.name();
        g.text(this.font, this.font.plainSubstrByWidth(L10n.string(name), panelWidth - 70), left + 13, 35, 0xFFF0E5CF);
        if (entry != null) GrimoireSkin.sigil(g, entry.pathway(), left + panelWidth - 46, 16, 30);
        // Hovering the title band shows the full name, since the drawn one may be cut short.
        if (mx >= left && mx <= left + panelWidth && my >= 30 && my <= 50) g.setTooltipForNextFrame(L10n.component(name), mx, my);
        if (entry == null) {
            int totalPages = Math.max(1, (results.size() + rowsPerPage - 1) / Math.max(1, rowsPerPage));
            g.text(this.font, L10n.string(results.size() + " registros · página " + (page + 1) + " / " + totalPages), left + 13, 82, 0xFFB7B8AE);
            if (results.isEmpty()) g.text(this.font, L10n.string("Nenhum resultado. Tente outro bioma ou nome."), left + 13, 101, 0xFFB7B8AE);
        } else {
            int top = 59;
            int bottom = this.height - 36;
            // Text is shifted up by scroll and clipped to top..bottom. The visible area equals
            // height - 95, the same span scrollBy clamps against.
            int y = top - scroll;
            int area = bottom - top;
            GrimoireSkin.well(g, left + 8, top - 4, panelWidth - 16, area + 6);
            g.enableScissor(left + 10, top, left + panelWidth - 10, bottom);
            // The illustration comes first, and the y it returns is where the paragraphs begin.
            y = SourceIllustrations.draw(g, this.font, entry.icon(), left + 16, y, panelWidth - 36);
            ArrayList<String> paragraphs = new ArrayList<>(entry.paragraphs());
            // Non-wild entries get an extra heading and the shared landmarks text, added to a copy
            // so the entry's own list is not changed.
            if (!entry.id().startsWith("wild:")) {
                paragraphs.add("ARREDORES DOS MARCOS");
                paragraphs.add(FieldGuideLibrary.landmarks());
            }
            for (String paragraph : paragraphs) {
                // All-caps paragraphs are drawn as section headings
                int color = paragraph.equals(paragraph.toUpperCase(Locale.ROOT)) ? 0xFFD3B47C : 0xFFF0E5CF;
                for (FormattedCharSequence line : this.font.split(L10n.component(paragraph), panelWidth - 36)) {
                    g.text(this.font, line, left + 16, y, color); y += 12;
                }
                y += 8;
            }
            // Because y started at top - scroll, adding scroll back gives the full text height
            // whatever the current offset.
            contentHeight = y - top + scroll;
            g.disableScissor();
            // Re-clamped after drawing so a resize or shorter text cannot leave the view past the
            // end. The corrected value shows next frame.
            scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - area));
            if (contentHeight > area) {
                // The thumb is proportional to the visible fraction and at least 8 px. With area
                // 200 and content 400 the thumb is 100 px, and scroll 100 of a possible 200 puts
                // it 50 px below top.
                int thumb = Math.max(8, area * area / contentHeight);
                int sy = top + scroll * (area - thumb) / Math.max(1, contentHeight - area);
                g.fill(left + panelWidth - 8, sy, left + panelWidth - 6, sy + thumb, 0xFF9ED8CD);
            }
        }
        super.extractRenderState(g, mx, my, delta);
    }

    private void scrollBy(int amount) { scroll = Math.clamp(scroll + amount, 0, Math.max(0, contentHeight - (this.height - 95))); }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Applies only on the detail page over the text region. One wheel notch moves 30 px, and
        // scrolling the wheel up lowers scroll.
        if (!selected.isEmpty() && y >= 55 && y <= this.height - 36) { scrollBy((int) (-dy * 30)); return true; }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // N and K page the entry text down and up
        if (!selected.isEmpty() && event.key() == 78) { scrollBy(this.height - 110); return true; }
        if (!selected.isEmpty() && event.key() == 75) { scrollBy(110 - this.height); return true; }
        return super.keyPressed(event);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { LotmClient.resetMode(); minecraft.gui.setScreen(parent); }
}
