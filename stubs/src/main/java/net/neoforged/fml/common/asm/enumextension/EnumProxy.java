// Stand-in for FML's EnumProxy: only what this mod calls.
package net.neoforged.fml.common.asm.enumextension;

public class EnumProxy<T> {
}
