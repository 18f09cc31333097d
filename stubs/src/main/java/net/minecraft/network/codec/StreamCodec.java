// Stand-in for Minecraft's StreamCodec: only what this mod calls.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
