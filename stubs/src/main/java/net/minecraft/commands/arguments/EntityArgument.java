// Stand-in for Minecraft's EntityArgument: only what this mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
