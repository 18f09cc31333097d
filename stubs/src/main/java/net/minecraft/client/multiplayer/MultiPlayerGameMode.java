// Stand-in for Minecraft's MultiPlayerGameMode: only what this mod calls. There is no socket: a
// container button or slot click, an item use or its release or a hotbar selection goes to the sink
// the start connects to the server side.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    @FunctionalInterface
    public interface ButtonSink {
        void click(int containerId, int buttonId);
    }

    @FunctionalInterface
    public interface UseItemSink {
        void use(InteractionHand hand);
    }

    @FunctionalInterface
    public interface SlotSink {
        void click(int containerId, int slotId, int button, ContainerInput input);
    }

    @FunctionalInterface
    public interface CarriedItemSink {
        void select(int slot);
    }

    private ButtonSink buttonSink;
    private UseItemSink useItemSink;
    private Runnable releaseUsingItemSink;
    private SlotSink slotSink;
    private CarriedItemSink carriedItemSink;

    public void setButtonSink(ButtonSink sink) { buttonSink = sink; }

    public void setUseItemSink(UseItemSink sink) { useItemSink = sink; }

    public void setReleaseUsingItemSink(Runnable sink) { releaseUsingItemSink = sink; }

    public void setSlotSink(SlotSink sink) { slotSink = sink; }

    public void setCarriedItemSink(CarriedItemSink sink) { carriedItemSink = sink; }

    /** Right-click with the item in hand: the client uses its own copy of the item, then the server is told to use the player's. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult result = player.getCooldowns().isOnCooldown(player.getItemInHand(hand)) ? InteractionResult.PASS
                : player.getItemInHand(hand).use(player.level(), player, hand);
        if (useItemSink != null) useItemSink.use(hand);
        return result;
    }

    /** The use key let go: the client's player lets go of its item in use, then the server is told to release the player's. */
    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
        if (releaseUsingItemSink != null) releaseUsingItemSink.run();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (buttonSink != null) buttonSink.click(containerId, buttonId);
    }

    /** A click on a slot of the open container screen: the server's menu takes it and sends back what changed. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input) {
        if (slotSink != null) slotSink.click(containerId, slotId, button, input);
    }

    /** A hotbar key: the client holds that slot and tells the server. */
    public void selectHotbarSlot(Player player, int slot) {
        player.getInventory().setSelectedSlot(slot);
        if (carriedItemSink != null) carriedItemSink.select(slot);
    }
}
