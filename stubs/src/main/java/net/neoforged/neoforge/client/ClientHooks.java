// Stand-in for NeoForge's ClientHooks: only what this mod calls.
package net.neoforged.neoforge.client;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** The extra section renderers mods add for a chunk section: none are registered here. */
    public static List<Object> gatherAdditionalRenderers(BlockPos sectionOrigin, Level level) { return List.of(); }
}
