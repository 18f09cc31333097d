// Stand-in for NeoForge's NeoForgeRegistries: only what this mod calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
