// Stand-in for Minecraft's AdvancementHolder: only what this mod calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
