// Stand-in for Minecraft's FeatureFlagSet: only what this mod calls.
package net.minecraft.world.flag;

import java.util.Set;

/** The experimental features a world enables, by name; the stand-in's worlds enable the vanilla set. */
public record FeatureFlagSet(Set<String> flags) {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of("vanilla"));

    public static FeatureFlagSet of() { return new FeatureFlagSet(Set.of()); }
    public boolean contains(String flag) { return flags.contains(flag); }
    public boolean isSubsetOf(FeatureFlagSet other) { return other.flags.containsAll(flags); }
}
