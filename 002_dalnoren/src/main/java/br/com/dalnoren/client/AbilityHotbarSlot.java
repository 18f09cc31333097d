/*
 * A 32 px tall button for one of the nine hotbar slots. It shows the bound ability's icon and the
 * slot's key label, and it lights up as a drop target while an AbilityDrag carrying a bindable
 * ability is over it. Its own press does nothing. slot() lets the owning screen map a drop onto
 * this slot's index. The tooltip holds the slot name, the ability's metadata when one is bound,
 * and a help line.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class AbilityHotbarSlot extends Button {
    private final int slot;
    private final ClientSnapshot.Ability ability;
    private final AbilityDrag drag;

    AbilityHotbarSlot(int slot, ClientSnapshot.Ability ability, AbilityDrag drag, int x, int y, int width) {
        // The label counts slots from 1 and reads "empty" when nothing is bound.
        super(x, y, width, 32, JournalText.tr("slot", slot + 1,
                ability == null ? JournalText.text("empty") : L10n.string(ability.name())), b -> {}, DEFAULT_NARRATION);
        this.slot = slot; this.ability = ability; this.drag = drag;
        // The metadata and its trailing line break are added only when an ability is bound.
        setTooltip(Tooltip.create(getMessage().copy()
                .append("\n").append(ability == null ? Component.empty() : AbilityCard.metadata(ability).copy().append("\n"))
                .append(JournalText.tr("ability_slot_help"))));
    }

    /**
     * One vanilla hotbar cell wide.
     */
    AbilityHotbarSlot(int slot, ClientSnapshot.Ability ability, AbilityDrag drag, int x, int y) { this(slot, ability, drag, x, y, 20); }

    int slot() { return slot; }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The highlight needs an active drag, the pointer over this slot, and a dragged ability
        // that is bindable in the current snapshot. AbilityDrag.drop applies the same bindable
        // check.
        boolean target = drag.dragging() && isMouseOver(mouseX, mouseY)
                && AbilityLibrary.bindable(LotmClient.state().ability(drag.abilityId()));
        int edge = target ? 0xFF8EE8BF : isHoveredOrFocused() ? 0xFFE2C36B : 0xFF675631;
        g.fill(getX(), getY(), getRight(), getBottom(), JournalCanvas.color(edge));
        g.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, target ? 0xFF203C30 : 0xFF141418);
        // A 16 px wide icon is centred, so a 20 px slot places it 2 px in.
        if (ability != null) SkillIconArt.paint(ability.id(), getX() + (getWidth() - 16) / 2, getY() + 4, g::fill);
        var font = Minecraft.getInstance().font;
        // The key label is cut to 4 px less than the slot width and centred near the bottom.
        String key = font.plainSubstrByWidth(LotmClient.slotKeyLabel(slot), getWidth() - 4);
        g.text(font, key, getX() + (getWidth() - font.width(key)) / 2, getBottom() - 10, 0xFFC6C1B7);
    }
}
