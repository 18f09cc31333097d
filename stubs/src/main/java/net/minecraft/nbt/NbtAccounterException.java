// Stand-in for Minecraft's NbtAccounterException: only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) { super(message); }
}
