// Stand-in for Minecraft's AdvancementsScreen: only what this mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen {
}
