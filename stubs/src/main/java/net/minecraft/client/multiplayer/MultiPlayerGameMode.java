// Stand-in for Minecraft's MultiPlayerGameMode: only what this mod calls. There is no socket: a
// container button click or an item use goes to the sink the start connects to the server side.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    @FunctionalInterface
    public interface ButtonSink {
        void click(int containerId, int buttonId);
    }

    @FunctionalInterface
    public interface UseItemSink {
        void use(InteractionHand hand);
    }

    private ButtonSink buttonSink;
    private UseItemSink useItemSink;

    public void setButtonSink(ButtonSink sink) { buttonSink = sink; }

    public void setUseItemSink(UseItemSink sink) { useItemSink = sink; }

    /** Right-click with the item in hand: the client uses its own copy of the item, then the server is told to use the player's. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult result = player.getCooldowns().isOnCooldown(player.getItemInHand(hand)) ? InteractionResult.PASS
                : player.getItemInHand(hand).use(player.level(), player, hand);
        if (useItemSink != null) useItemSink.use(hand);
        return result;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (buttonSink != null) buttonSink.click(containerId, buttonId);
    }
}
