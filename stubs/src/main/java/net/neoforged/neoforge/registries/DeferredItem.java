// Stand-in for NeoForge's DeferredItem: only what this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
