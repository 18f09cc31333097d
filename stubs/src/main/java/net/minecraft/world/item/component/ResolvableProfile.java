// Stand-in for Minecraft's ResolvableProfile: only what this mod calls.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;

/** The player profile a head shows, by name and/or id. */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
}
