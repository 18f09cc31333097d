// Stand-in for Minecraft's ItemContainerContents: only what this mod calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
