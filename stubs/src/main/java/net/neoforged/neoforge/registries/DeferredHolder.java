// Stand-in for NeoForge's DeferredHolder: only what this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
