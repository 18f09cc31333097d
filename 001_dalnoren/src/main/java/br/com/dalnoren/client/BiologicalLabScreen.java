package br.com.dalnoren.client;

import br.com.dalnoren.revamp.BioCreature;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.revamp.BiologicalLabMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Screen of the biological lab: pick one of the three recipes, set the spirituality invested and
 * start the 100-tick creation, with a live preview of the chosen creature. Choices go to the
 * server as menu buttons: 100 + recipe, 1 and 2 for less and more investment, 0 to start and 9 to
 * cancel.
 */
public final class BiologicalLabScreen extends AbstractContainerScreen<BiologicalLabMenu> {
    private final List<Button> recipes = new ArrayList<>();
    private Button less, more, start, cancel;
    /**
     * Client-only creature shown in the right column; built on first draw, never added to the
     * level.
     */
    private BioCreature preview;

    public BiologicalLabScreen(BiologicalLabMenu menu, Inventory inventory, Component title) {
        // 176 px of controls and inventory plus a 100 px preview column. The inventory rows start
        // at y 167, so the panel is 249 high.
        super(menu, inventory, title, 276, 249);
    }

    @Override protected void init() {
        // recipes is cleared because init runs again on resize.
        super.init(); LotmClient.resetMode(); recipes.clear();
        for (int n = 0; n < BiologicalLab.RECIPES.size(); n++) {
            int recipe = n;
            Button b = addRenderableWidget(Button.builder(Component.empty(), x -> send(100 + recipe))
                    .bounds(leftPos + 8, topPos + 18 + n * 20, 160, 18).build());
            b.setTooltip(Tooltip.create(Component.translatable("lotm.interactive.bio.help")));
            recipes.add(b);
        }
        less = addRenderableWidget(Button.builder(Component.literal("-"), b -> send(1)).bounds(leftPos + 8, topPos + 80, 20, 18).build());
        more = addRenderableWidget(Button.builder(Component.literal("+"), b -> send(2)).bounds(leftPos + 148, topPos + 80, 20, 18).build());
        start = addRenderableWidget(Button.builder(Component.translatable("lotm.interactive.bio.create"), b -> send(0))
                .bounds(leftPos + 8, topPos + 104, 78, 18).build());
        cancel = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> send(9))
                .bounds(leftPos + 90, topPos + 104, 78, 18).build());
        refresh();
    }

    private void send(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    /**
     * Buttons follow the synced menu data: while a creation runs only cancel is live, and start
     * needs the biomass and enough spirituality for the investment.
     */
    private void refresh() {
        boolean idle = menu.remaining() == 0;
        for (int n = 0; n < recipes.size(); n++) {
            Component name = Component.translatable("lotm.interactive.bio." + BiologicalLab.RECIPES.get(n).id());
            recipes.get(n).setMessage(menu.selected() == n ? Component.literal("◆ ").append(name) : name);
            recipes.get(n).active = idle;
        }
        less.active = idle; more.active = idle;
        start.active = idle && menu.matches() && menu.available() >= menu.investment();
        cancel.active = !idle;
    }

    @Override public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        refresh();
        g.fill(0, 0, width, height, 0xA8000000);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF0E1110);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, 0xFF84D78B);
        g.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, 0xFF84D78B);
        for (Slot slot : menu.slots) { g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF4F6A4C); g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF1C211D); }
        Component invested = Component.translatable("lotm.interactive.bio.investment", menu.investment());
        g.text(font, invested, leftPos + 88 - font.width(invested) / 2, topPos + 85, 0xFFE7E2D3);
        // Status priority: running, last result, missing biomass, short spirituality, ready. Seconds
        // round up, so 21 ticks shows 2.
        Component status = menu.remaining() > 0 ? Component.translatable("lotm.interactive.bio.progress", (menu.remaining() + 19) / 20)
                : menu.error() > 0 ? Component.translatable("lotm.interactive.bio.result." + menu.error())
                : !menu.matches() ? Component.translatable("lotm.interactive.bio.biomass", menu.biomass(), BiologicalLab.CREATION_BIOMASS)
                : menu.available() < menu.investment() ? Component.translatable("lotm.interactive.bio.spirituality", menu.investment(), menu.available())
                : Component.translatable("lotm.interactive.bio.ready", menu.biomass());
        // Two lines at most, so the text stays above the inventory.
        int y = topPos + 128;
        for (FormattedCharSequence line : font.split(status, 160)) { if (y > topPos + 138) break; g.text(font, line, leftPos + 8, y, 0xFFE7E2D3); y += 10; }
        // A creation runs 100 ticks, so 40 left fills 60% of the 160 px bar.
        if (menu.remaining() > 0) g.fill(leftPos + 8, topPos + 150, leftPos + 8 + (100 - menu.remaining()) * 160 / 100, topPos + 152, 0xFF84D78B);
        g.fill(leftPos + 176, topPos + 18, leftPos + imageWidth - 8, topPos + 152, 0xFF080A09);
        if (minecraft.level != null) {
            if (preview == null || preview.level() != minecraft.level) preview = DetachedClientEntities.create(new BioCreature(BioCreature.TYPE.get(), minecraft.level));
            preview.preview(menu.recipe().kind()); preview.tickCount = (int) (minecraft.level.getGameTime() % 24000L);
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, leftPos + 176, topPos + 18, leftPos + imageWidth - 8, topPos + 152, 32, 0.30F, mx, my, preview);
        }
        super.extractContents(g, mx, my, delta);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Relative to the panel origin; the inventory label sits just above its rows.
        g.text(font, title, 8, 6, 0xFFF1E5C3); g.text(font, playerInventoryTitle, 8, 156, 0xFFCBC4AE);
    }
}
