// Stand-in for Minecraft's ItemTags: only what this mod calls.
package net.minecraft.tags;

public class ItemTags {
}
