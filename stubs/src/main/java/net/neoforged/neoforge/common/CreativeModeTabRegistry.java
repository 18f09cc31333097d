// Stand-in for NeoForge's CreativeModeTabRegistry: only what this mod calls.
package net.neoforged.neoforge.common;

public class CreativeModeTabRegistry {
}
