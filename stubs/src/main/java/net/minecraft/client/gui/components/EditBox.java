// Stand-in for Minecraft's EditBox: only what this mod calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
