// Stand-in for NeoForge's DeferredBlock: only what this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
