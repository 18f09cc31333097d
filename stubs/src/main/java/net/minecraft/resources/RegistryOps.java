// Stand-in for Minecraft's RegistryOps: only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

/** A format that also knows the registries (for values written by registry id). */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final RegistryAccess registries;

    protected RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        super(delegate);
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) { return new RegistryOps<>(delegate, registries); }

    public RegistryAccess registries() { return registries; }
}
