// Stand-in for FML's Mod: only what this mod calls.
package net.neoforged.fml.common;

public @interface Mod {
}
