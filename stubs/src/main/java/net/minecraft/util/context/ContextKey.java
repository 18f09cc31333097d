// Stand-in for Minecraft's ContextKey: only what this mod calls.
package net.minecraft.util.context;

public class ContextKey<T> {
}
