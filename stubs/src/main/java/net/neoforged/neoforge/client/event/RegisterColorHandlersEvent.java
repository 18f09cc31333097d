// Stand-in for NeoForge's RegisterColorHandlersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.color.block.BlockTintSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    /** Collects the tint sources mods give their blocks. */
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, List<BlockTintSource>> tints = new LinkedHashMap<>();

        public Block() {
        }

        /**
         * This stub only records the list in the map; in NeoForge the tint sources reach the
         * game's block colouring.
         */
        public void register(List<BlockTintSource> tintSources, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) tints.put(block, List.copyOf(tintSources));
        }

        public Map<net.minecraft.world.level.block.Block, List<BlockTintSource>> getTints() { return tints; }
    }
}
