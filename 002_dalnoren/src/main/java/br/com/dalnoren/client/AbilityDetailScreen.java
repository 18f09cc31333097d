/*
 * A scrollable screen with the full rules, cost, cooldown and bindings of one ability. The ability
 * is looked up by id from LotmClient.state() on every frame; when it is missing, a waiting message
 * is shown. buildWidgets places the back and refresh buttons and, for bindable abilities, three
 * page buttons and nine slot buttons that send a "bind" action. snapshotUpdated rebuilds those
 * widgets only when the page or the bindings changed. Rendering gathers paragraphs, wraps them and
 * records contentHeight. scrollBy clamps the offset with that height, for the mouse wheel and the
 * N and K keys.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.network.LotmNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Full mechanic details kept separate from dense list rendering. */
public final class AbilityDetailScreen extends Screen {
    private final String abilityId;
    private final Screen parent;
    private int left;
    private int panelWidth;
    private int scroll;
    /**
     * Height of the wrapped text as measured in the last render. It stays 0 before the first
     * render, so scrolling before then clamps to 0.
     */
    private int contentHeight;
    /**
     * Lower edge of the scrollable text: 84 px above the screen bottom when the page and slot rows
     * are shown, 38 px otherwise.
     */
    private int bottom;
    /**
     * -1 matches none of the pages the page buttons choose (0 to 2).
     */
    private int lastPage = -1;
    private List<String> lastBindings = List.of();

    public AbilityDetailScreen(String abilityId, Screen parent) {
        super(L10n.component("Registro de poder"));
        this.abilityId = abilityId;
        this.parent = parent;
    }

    private ClientSnapshot.Ability ability() { return LotmClient.state().ability(abilityId); }

    /**
     * Widgets are built here, so their positions follow the screen's current width and height.
     */
    @Override protected void init() { LotmClient.resetMode(); buildWidgets(); }

    public void snapshotUpdated() {
        var s = LotmClient.state();
        // Only the page and the bound ids are baked into the buttons. Everything else is read
        // fresh during render, so other snapshot changes need no rebuild.
        if (s.page != lastPage || !s.bindings.equals(lastBindings)) buildWidgets();
    }

    private void buildWidgets() {
        clearWidgets();
        // The panel is 20 px narrower than the screen, clamped to 180..700. A width of 500 gives
        // 480 with left at 10.
        panelWidth = Math.min(700, Math.max(180, width - 20));
        left = (width - panelWidth) / 2;
        // Stores what snapshotUpdated compares against.
        var s = LotmClient.state(); lastPage = s.page; lastBindings = s.bindings;
        var a = ability();
        addRenderableWidget(new OccultButton("Voltar", left + panelWidth - 80, height - 26, 70, 20, this::onClose));
        addRenderableWidget(new OccultButton("Atualizar", left + 10, height - 26, 77, 20, LotmClient::request));
        // Same test as AbilityLibrary.bindable. Passive or unimplemented abilities get no page or
        // slot rows and a taller text area.
        boolean bindable = a != null && !a.passive() && a.implemented();
        bottom = height - (bindable ? 84 : 38);
        if (bindable) {
            // With panelWidth 480 this is min(92, 152) = 92.
            int pageW = Math.min(92, (panelWidth - 24) / 3);
            for (int i = 0; i < 3; i++) {
                int page = i;
                var b = addRenderableWidget(new OccultButton("Página " + (i + 1), left + 10 + i * (pageW + 3), height - 76, pageW, 20, () -> LotmClient.choosePage(page)).selected(s.page == i));
                // The button for the page already shown is disabled.
                b.active = s.page != i;
            }
            // Nine equal cells. For 480 each cell is 51 px and each button 49 px, leaving a 2 px
            // gap.
            int cell = (panelWidth - 20) / 9;
            for (int i = 0; i < 9; i++) {
                int slot = i;
                // Reads the flat bindings list at page * 9 + i. That list needs at least page * 9
                // + 9 entries.
                boolean bound = s.bindings.get(s.page * 9 + i).equals(a.id());
                var b = addRenderableWidget(new OccultButton((i + 1) + (bound ? " ✓" : ""), left + 10 + i * cell, height - 52, cell - 2, 20,
                        () -> LotmNetwork.sendAction("bind", abilityId, LotmClient.state().page * 9 + slot)).selected(bound));
                b.setTooltip(Tooltip.create(L10n.component("Vincular " + a.name() + " ao slot " + (i + 1) + " da página " + (s.page + 1) + ". No mundo: toque Alt e pressione " + (i + 1) + ".")));
            }
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float ticks) {
        g.fill(0, 0, width, height, 0xE808101A);
        GrimoireSkin.panel(g, left, 8, panelWidth, height - 14);
        var a = ability();
        GrimoireSkin.header(g, left + 10, 13, panelWidth - 20, 36);
        g.text(font, L10n.string("REGISTRO DE PODER"), left + 13, 19, 0xFFD3B47C);
        String title = a == null ? "Aguardando registros" : a.name();
        g.text(font, font.plainSubstrByWidth(L10n.string(title), panelWidth - 69), left + 13, 35, 0xFFF0E5CF);
        if (a != null) GrimoireSkin.sigil(g, AbilityLibrary.pathwayId(a.id()), left + panelWidth - 47, 16, 32);
        // The hover band over the title shows the full title, since the drawn title may be cut to
        // fit.
        if (mouseY >= 30 && mouseY < 50 && mouseX >= left && mouseX <= left + panelWidth) g.setTooltipForNextFrame(L10n.component(title), mouseX, mouseY);
        GrimoireSkin.rule(g, left + 12, 52, panelWidth - 24);
        // The text scrolls up by the scroll offset, and the scissor below hides what leaves the
        // area.
        int top = 62; int y = top - scroll;
        GrimoireSkin.well(g, left + 8, top - 4, panelWidth - 16, bottom - top + 7);
        g.enableScissor(left + 10, top, left + panelWidth - 10, bottom);
        List<String> paragraphs = new ArrayList<>();
        if (a == null) {
            paragraphs.add("Este poder não está disponível nos seus registros. Volte ao diário ou atualize.");
        } else {
            paragraphs.add(AbilityLibrary.sequenceLabel(a.id()) + " · " + (a.passive() ? "PASSIVA" : "ATIVA"));
            paragraphs.add(a.passive() ? "Ativação: automática ao adquirir a poção. Não ocupa um slot." :
                    "Ativação: vincule a um slot abaixo. No mundo, toque Alt e pressione a tecla de 1 a 9 correspondente.");
            if (!a.combatDetails().isEmpty()) {
                paragraphs.add("REGRAS DO PODER"); paragraphs.addAll(a.combatDetails());
            } else {
                if (!a.mechanicLabel().isBlank()) paragraphs.add(a.mechanicLabel());
                if (!a.targetLabel().isBlank()) paragraphs.add("Alvos: " + a.targetLabel());
            }
            paragraphs.add("EFEITO E CONDIÇÕES");
            // Splits the description after each period followed by whitespace, so "A. B." becomes
            // "A." and "B.". Blank pieces are dropped.
            for (String part : L10n.string(a.description()).split("(?<=\\.)\\s+")) if (!part.isBlank()) paragraphs.add(part);
            if (!a.passive()) {
                paragraphs.add("CUSTO E RECARGA");
                paragraphs.add((a.cost() < 0 ? "Custo não informado" : LotmClient.fmt(a.cost()) + " de Espiritualidade")
                        + " · " + (a.cooldownTicks() < 0 ? "recarga não informada" : LotmClient.fmt(a.cooldownTicks() / 20.0) + " s de recarga"));
                if (a.cooldownRemainingTicks() > 0) {
                    paragraphs.add("Disponível em " + LotmClient.fmt(a.cooldownRemainingTicks() / 20.0) + " s.");
                }
                // A family id different from the ability's own id means the cooldown is shared. If
                // that family is not in the snapshot, a generic phrase replaces its name.
                if (!a.familyId().equals(a.id())) {
                    var family = LotmClient.state().ability(a.familyId());
                    paragraphs.add("Compartilha recarga com "
                            + (family == null ? "outros poderes da mesma família" : family.name()) + ".");
                }
                paragraphs.add(AbilityLibrary.bindings(a, LotmClient.state().bindings));
            }
            if (!a.implemented()) paragraphs.add("Este poder ainda não tem efeito jogável nesta versão.");
        }
        for (String paragraph : paragraphs) {
            // Headings are recognised by their exact text and only change the colour.
            boolean heading = paragraph.equals("EFEITO E CONDIÇÕES") || paragraph.equals("CUSTO E RECARGA") || paragraph.equals("REGRAS DO PODER");
            for (var line : font.split(L10n.component(paragraph), panelWidth - 36)) {
                g.text(font, line, left + 16, y, heading ? 0xFFD3B47C : 0xFFF0E5CF); y += 12;
            }
            y += 8;
        }
        // Adding scroll back makes contentHeight independent of the current offset.
        contentHeight = y - top + scroll; g.disableScissor();
        // Clamping after measuring pulls the offset back when the content has shrunk, for example
        // after a snapshot drops paragraphs.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - (bottom - top)));
        if (contentHeight > bottom - top) {
            // The thumb is area² / content tall, at least 8 px. With area 200 and content 400 it
            // is 100 px, and it moves in proportion to scroll over the scrollable range.
            int area = bottom - top; int thumb = Math.max(8, area * area / contentHeight);
            int sy = top + (scroll * (area - thumb)) / Math.max(1, contentHeight - area);
            g.fill(left + panelWidth - 8, sy, left + panelWidth - 6, sy + thumb, 0xFFD3B47C);
        }
        String notice = LotmClient.notice();
        if (!notice.isEmpty()) g.text(font, font.plainSubstrByWidth(L10n.string(notice), Math.max(30, panelWidth - 180)), left + 92, height - 20, 0xFF9ED8CD);
        super.extractRenderState(g, mouseX, mouseY, ticks);
    }

    /**
     * 62 is the same text top used in render, so both clamps share one limit.
     */
    private void scrollBy(int amount) { scroll = Math.clamp(scroll + amount, 0, Math.max(0, contentHeight - (bottom - 62))); }
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the wheel over the text well scrolls the text, 30 px per step. The sign is flipped,
        // so scrolling up moves toward the start.
        if (my >= 58 && my <= bottom) { scrollBy((int) (-sy * 30)); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // N pages down by the visible area minus one 12 px line, at least 24 px, so one line stays
        // in view. K pages up by the same amount.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_N) { scrollBy(Math.max(24, bottom - 74)); return true; }
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_K) { scrollBy(-Math.max(24, bottom - 74)); return true; }
        return super.keyPressed(event);
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Clears the client mode before going back to the parent screen.
     */
    @Override public void onClose() { LotmClient.resetMode(); minecraft.gui.setScreen(parent); }
}
