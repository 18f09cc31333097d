/*
 * Registers one block and one block item for each catalog source marked as an expansion node, plus
 * a single block entity type shared by all of them. It also hooks these registers and related
 * handlers onto the event buses.
 */
package br.com.dalnoren.world.expansion;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ExpansionContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("lotm");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lotm");
    /**
     * Keyed by ingredientId in catalog order. A repeated ingredientId replaces the earlier block,
     * which then drops out of this map and out of the block entity type.
     */
    public static final Map<String, DeferredBlock<ExpansionSourceBlock>> SOURCES = new LinkedHashMap<>();
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExpansionSourceEntity>> SOURCE_ENTITY;

    static {
        for (var source : ExpansionWorldCatalog.INSTANCE.sources()) {
            if (source.expansionNode()) {
                // Source blocks have strength 2, no loot table and no occlusion, and pistons
                // cannot push them.
                var block = BLOCKS.registerBlock(source.blockId(), properties -> new ExpansionSourceBlock(source,
                        properties), properties -> properties.strength(2.0F).noLootTable().noOcclusion()
                        .pushReaction(PushReaction.IMMOVEABLE));
                SOURCES.put(source.ingredientId(), block);
                ITEMS.registerSimpleBlockItem(block);
            }
        }
        // The set of valid blocks is built inside the supplier, which runs during registration
        // after the blocks exist, so DeferredHolder::get can resolve them.
        SOURCE_ENTITY = ENTITIES.register("expansion_source", () -> new BlockEntityType<>(
                ExpansionSourceEntity::new, new HashSet<>(SOURCES.values().stream().map(DeferredHolder::get).toList())));
    }

    /**
     * Takes the mod event bus for the deferred registers. ExpansionWorld is registered on the game
     * event bus for its static handlers.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        ExpansionOrganizations.register(bus);
        NeoForge.EVENT_BUS.register(ExpansionWorld.class);
    }

    private ExpansionContent() {
    }
}
