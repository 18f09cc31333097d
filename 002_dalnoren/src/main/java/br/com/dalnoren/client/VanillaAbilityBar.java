/*
 * Draws an ability hotbar in place of the vanilla one, reusing the vanilla hotbar, selection,
 * offhand and attack-indicator sprites. render places the frame through AbilityHud.layout, then
 * for each of the nine slots on the current page looks up the bound ability and passes it to slot.
 * slot paints the icon, a cooldown shade, a disabled shade and the cost and cooldown numbers
 * through an Ink fill callback. The offhand item and attack indicator are placed relative to the
 * screen centre, on the side opposite the main arm.
 */
package br.com.dalnoren.client;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Ability hotbar drawn with the vanilla hotbar sprites. */
final class VanillaAbilityBar {

    /**
     * Sprite ids resolve in the default namespace under hud/, so "hotbar" becomes hud/hotbar.
     */
    private static Identifier sprite(String name) {
        return Identifier.withDefaultNamespace("hud/" + name);
    }

    static void slot(ClientSnapshot.Ability a, double spirituality, int remaining,
            int x, int y, SkillIconArt.Ink ink) {
        SkillIconArt.paint(a.id(), x, y, ink);
        if (remaining > 0) {
            // Math.max(1, ...) avoids dividing by zero when cooldownTicks is zero. With 30 of 60
            // ticks left the fraction is 0.5, start is 8, and the lower eight rows are shaded, so
            // the shade drains from the top as the cooldown runs down.
            double fraction = Math.clamp((double) remaining / Math.max(1, a.cooldownTicks()), 0, 1);
            int start = (int) Math.floor(16 * (1 - fraction));
            ink.fill(x, y + start, x + 16, y + 16, 0xA0080A10);
        }
        // Unimplemented abilities get a darker overlay on top of any cooldown shade.
        if (!a.implemented()) ink.fill(x, y, x + 16, y + 16, 0xB0000000);
        String cost = AbilityHud.cost(a);
        String cooldown = AbilityHud.cooldown(a, remaining);
        // The cost is grey when the ability is unimplemented, reddish when it exceeds the current
        // spirituality, and cyan otherwise.
        int costColor = !a.implemented() ? 0xFF96969C
                : a.cost() > spirituality ? 0xFFFF9A8F : 0xFF8EE8FF;
        HotbarNumbers.paint(cost, x, y + 12, costColor, ink);
        // Subtracting the text width right-aligns the cooldown to the icon's right edge; it turns
        // gold while the cooldown is running.
        HotbarNumbers.paint(cooldown, x + 16 - HotbarNumbers.width(cooldown), y - 1,
                remaining > 0 ? 0xFFFFCD75 : 0xFFE9E6DC, ink);
    }

    static void render(GuiGraphicsExtractor g, ClientSnapshot s, int selected) {
        Minecraft mc = Minecraft.getInstance();
        AbilityHud.Layout at = AbilityHud.layout(g.guiWidth(), g.guiHeight());
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("hotbar"), at.x(), at.y(), 182, 22);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("hotbar_selection"),
                at.selectionX(selected), at.selectionY(), 24, 23);
        for (int n = 0; n < 9; n++) {
            // Bindings are indexed page * 9 + n, so page 1 covers indices 9 to 17; a slot with no
            // ability is left empty.
            ClientSnapshot.Ability a = s.ability(s.bindings.get(s.page * 9 + n));
            if (a == null) continue;
            int x = at.iconX(n); int y = at.iconY();
            int remaining = LotmClient.remaining(a);
            // g::fill serves as the Ink, so slot paints directly into the GUI.
            slot(a, s.spirituality, remaining, x, y, g::fill);
        }
        ItemStack offhand = mc.player.getOffhandItem();
        HumanoidArm arm = mc.player.getMainArm().getOpposite();
        int center = g.guiWidth() / 2;
        if (!offhand.isEmpty()) {
            boolean left = arm == HumanoidArm.LEFT;
            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    sprite(left ? "hotbar_offhand_left" : "hotbar_offhand_right"),
                    left ? center - 120 : center + 91, g.guiHeight() - 23, 29, 24);
            g.item(offhand, left ? center - 117 : center + 101, g.guiHeight() - 19);
            g.itemDecorations(mc.font, offhand, left ? center - 117 : center + 101, g.guiHeight() - 19);
        }
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) {
            float charge = mc.player.getAttackStrengthScale(0);
            if (charge < 1) {
                int x = arm == HumanoidArm.RIGHT ? center - 113 : center + 97;
                int y = g.guiHeight() - 20;
                // Charge from 0 to 1 becomes 0 to 19 pixels, and the progress sprite is cut from
                // its bottom, so the bar fills upward; a charge of 0.5 gives 9 pixels starting at
                // v = 9.
                int pixels = (int) (charge * 19);
                g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite("hotbar_attack_indicator_background"), x, y, 18, 18);
                if (pixels > 0) g.blitSprite(RenderPipelines.GUI_TEXTURED,
                        sprite("hotbar_attack_indicator_progress"), 18, 18, 0, 18 - pixels, x, y + 18 - pixels, 18, pixels);
            }
        }
    }

    private VanillaAbilityBar() {}
}
