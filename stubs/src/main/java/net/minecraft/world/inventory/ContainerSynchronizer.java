// Stand-in for Minecraft's ContainerSynchronizer: only what this host needs to send a server menu's changes to its client.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Where a server-side menu reports a changed slot or data slot (the player's connection). */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int index, int value);
}
