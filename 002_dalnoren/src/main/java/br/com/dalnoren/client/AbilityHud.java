/*
 * Pure helpers for the ability HUD. They estimate the remaining cooldown from a synced tick count
 * and its sample time, classify readiness, and turn numbers into short strings. They also fix the
 * bar's geometry to a 182×22 strip centred at the screen bottom. replaceLayer decides which
 * vanilla layers are swapped out, and chatNotice decides which notices also go to chat.
 */
package br.com.dalnoren.client;

import java.math.BigDecimal;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

final class AbilityHud {
    private AbilityHud() {}

    static int remaining(int syncedTicks, long sampleTime, long now) {
        // The age is clamped to 0..Integer.MAX_VALUE, so a clock that runs backward adds no time
        // and the int cast cannot overflow. A synced 100 with an age of 30 gives 70, and an age of
        // 150 gives 0.
        long age = Math.clamp(now - sampleTime, 0L, Integer.MAX_VALUE);
        return Math.max(0, syncedTicks - (int) age);
    }

    static String state(ClientSnapshot.Ability ability, double spirituality, int remainingTicks) {
        if (!ability.implemented()) return "unavailable";
        if (remainingTicks > 0) return "cooldown";
        // The checks are ordered: unimplemented comes before cooldown, and cooldown comes before a
        // cost above the current spirituality.
        return ability.cost() > spirituality ? "risk" : "ready";
    }

    /** Compact HUD text. */
    static String number(double value) {
        // NaN, infinities and negatives print "?", which is how the -1 from cooldown shows up.
        if (!Double.isFinite(value) || value < 0D) return "?";
        if (value >= 9999D) return "999+";
        // Values of 1000 and above round up to thousands: 1500 gives "2k". 9999 and above is
        // capped at "999+".
        if (value >= 1000D) return ((int) Math.ceil(value / 1000D)) + "k";
        String exact = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        // Keeps the exact decimal, such as "12.5", when it fits 15 px of hotbar digits, and
        // otherwise rounds up to a whole number.
        return HotbarNumbers.width(exact) <= 15 ? exact : Integer.toString((int) Math.ceil(value));
    }

    static String cost(ClientSnapshot.Ability ability) { return number(ability.cost()); }

    static String cooldown(ClientSnapshot.Ability ability, int remainingTicks) {
        if (remainingTicks > 0) {
            // Under 100 ticks, tenths of a second are shown: 37 ticks gives ceil(18.5) / 10 = 1.9.
            // From 100 ticks on, whole seconds are shown: 130 gives 7.
            return number(remainingTicks < 100 ? Math.ceil(remainingTicks / 2D) / 10D : Math.ceil(remainingTicks / 20D));
        }
        // The full cooldown in seconds. An unknown cooldown passes -1, which prints "?".
        return number(ability.cooldownTicks() < 0 ? -1D : ((double) ability.cooldownTicks()) / 20D);
    }

    record Layout(int x, int y) {
        int width() { return 182; }
        int height() { return 22; }
        /**
         * The slot is clamped to 0..8, with cells 20 px apart starting 3 px inside the bar.
         */
        int iconX(int slot) { return x + 3 + 20 * Math.clamp(slot, 0, 8); }
        int iconY() { return y + 3; }
        int selectionX(int slot) { return x - 1 + 20 * Math.clamp(slot, 0, 8); }
        int selectionY() { return y - 1; }
        /**
         * Journal drop slots sit on the bar's 20 px cells and, 32 px tall, end at the bar's bottom;
         * the 18 px page buttons sit 2 px above them.
         */
        int slotX(int slot) { return x + 1 + 20 * Math.clamp(slot, 0, 8); }
        int slotY() { return y + height() - 32; }
        int pageY() { return slotY() - 20; }
    }

    static Layout layout(int screenWidth, int screenHeight) {
        // 91 is half of the 182 px width, which centres the bar.
        return new Layout(screenWidth / 2 - 91, screenHeight - 22);
    }

    static int occultY(int height, int leftHeight, int rightHeight) {
        // Sits 2 px above the taller of the left and right stacks, at least 39 px from the bottom.
        // A height of 240 with stacks of 49 gives 189.
        return height - Math.max(39, Math.max(leftHeight, rightHeight)) - 2;
    }

    static int cell(int screenWidth) { return 20; }
    static boolean replaceLayer(Identifier layer, boolean play, boolean blocking) {
        // A layer is replaced only when both play and blocking are true.
        return play && blocking && (layer.equals(VanillaGuiLayers.HOTBAR)
                || layer.equals(VanillaGuiLayers.SELECTED_ITEM_NAME));
    }

    /** Whether a notice goes to chat: skips blanks, the refresh acknowledgement and repeats still shown on the HUD. */
    static boolean chatNotice(String text, String lastHudText, long now, long hudTransientUntil) {
        // A text still shown on the HUD is sent to chat again only once its HUD time has ended.
        return !text.isBlank() && !text.equals("Atualizado.")
                && (!text.equals(lastHudText) || now >= hudTransientUntil);
    }
}
