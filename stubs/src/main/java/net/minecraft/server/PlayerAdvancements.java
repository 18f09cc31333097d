// Stand-in for Minecraft's PlayerAdvancements: only what this mod calls.
package net.minecraft.server;

public class PlayerAdvancements {
}
