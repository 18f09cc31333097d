// Stand-in for Minecraft's MerchantMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class MerchantMenu {
}
