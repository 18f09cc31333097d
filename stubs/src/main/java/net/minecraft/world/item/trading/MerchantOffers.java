// Stand-in for Minecraft's MerchantOffers: only what this mod calls.
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
